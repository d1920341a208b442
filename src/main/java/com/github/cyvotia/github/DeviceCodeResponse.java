/*
 * Gson-mapped body of GitHub's device-code reply. The SerializedName annotations bind its
 * snake_case JSON keys to these fields, and Lombok generates the accessors and both constructors.
 */
package com.github.cyvotia.github;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response from GitHub after requesting a device code.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DeviceCodeResponse {
    @SerializedName("device_code")
    private String deviceCode;
    
    @SerializedName("user_code")
    private String userCode;
    
    @SerializedName("verification_uri")
    private String verificationUri;
    
    @SerializedName("expires_in")
    private long expiresIn;
    
    @SerializedName("interval")
    private long intervalSeconds;
}
