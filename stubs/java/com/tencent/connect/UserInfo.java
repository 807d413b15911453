// Stand-in for com.tencent.connect.UserInfo of the Tencent (QQ) open SDK: only the type of a field the app never uses.
package com.tencent.connect;

public class UserInfo {
}
