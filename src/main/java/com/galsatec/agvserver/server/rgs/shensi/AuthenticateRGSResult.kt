/*
 * Models the RGS authentication reply, adding to BasicRGSResult a nested result object that
 * carries the access token.
 */
package com.galsatec.agvserver.server.rgs.shensi

import com.galsatec.agvserver.server.rgs.BasicRGSResult
import com.google.gson.annotations.SerializedName

//fleet.HTTPPassword,fleet.HTTPUserName => 获取token
//{
//  "Success": true,
//  "Error": null,
//  "Result": {
//    "AccessToken": "<ACCESS_TOKEN>"
//  }
//}
class AuthenticateRGSResult : BasicRGSResult() {
    /**
     * Gson maps either the "result" key or the "Result" key onto this field.
     */
    @SerializedName(value = "result", alternate = ["Result"])
    var result: TokenInfo? = null

    override fun toString(): String {
        return "AuthenticateResult(success=$success, error=$error, result=$result)"
    }

    class TokenInfo {
        /**
         * The token is read from any of the keys accessToken, AccessToken or access_token.
         */
        @SerializedName(value = "accessToken", alternate = ["AccessToken", "access_token"])
        var accessToken: String? = null

        override fun toString(): String {
            return "TokenResult(AccessToken=$accessToken)"
        }

    }
}
