@echo off
rem Disables the card reader named by INSTANCE_ID, waits TOGGLE_DELAY_MS and enables it again.
pnputil /disable-device "%INSTANCE_ID%"
powershell -NoProfile -Command "Start-Sleep -Milliseconds %TOGGLE_DELAY_MS%"
pnputil /enable-device "%INSTANCE_ID%"
exit /b %ERRORLEVEL%
