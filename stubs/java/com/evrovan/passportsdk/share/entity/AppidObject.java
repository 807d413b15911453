// Stand-in for AppidObject of the passport SDK: a platform's app registration (id, redirect URL, scope).
package com.evrovan.passportsdk.share.entity;

public class AppidObject {
    public String appid;
    public String redirectUrl;
    public String scope;
}
