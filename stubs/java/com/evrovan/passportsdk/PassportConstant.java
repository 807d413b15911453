// Stand-in for PassportConstant of the passport (sign-in) SDK: its error codes.
package com.evrovan.passportsdk;

public class PassportConstant {
    public static final int ERR_CODE_NOT_INSTALL = -1001;
    public static final int ERR_CODE_LOGIN_SENT_FAILED = -1002;
    public static final int ERR_CODE_WEIXIN_NOT_SUPPORT_SSO = -1003;
}
