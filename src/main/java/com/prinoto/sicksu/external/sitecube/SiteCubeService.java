/*
 * Looks up a tagged card on the external SiteCube service. The tagged value goes to the shared
 * WebClientComponent as the card_no parameter, together with the configured URL and login token.
 * The JSON reply comes back as SiteCubeResponseDto.
 */
package com.prinoto.sicksu.external.sitecube;

import com.prinoto.sicksu.external.sitecube.dto.SiteCubeResponseDto;
import com.prinoto.sicksu.utils.component.WebClientComponent;
import com.prinoto.sicksu.utils.enums.RequestType;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class SiteCubeService {

    private final WebClientComponent webClientComponent;

    @Value("${site-cube.url}")
    private String siteCubeUrl;

    @Value("${site-cube.login-token}")
    private String siteCubeLoginToken;

    public SiteCubeResponseDto siteCubeInfo(String taggingData) {
        // Map.of rejects null values, so a null taggingData throws NullPointerException before any
        // request is sent.
        Map<String, String> params = Map.of("card_no", taggingData);
        return webClientComponent.get(RequestType.SITE_CUBE, siteCubeUrl, siteCubeLoginToken, params, SiteCubeResponseDto.class);
    }
}
