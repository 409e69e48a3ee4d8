/*
 * Turns a Parse SDK exception into a Japanese message for the user, chosen by the exception's
 * error code.
 */
package com.torsavia.hijikatakun.Libraries;

import com.parse.ParseException;

public class ParseUtil {

    /**
     * Listed codes replace the generic default text, and any other code keeps it. The code is then
     * appended in parentheses in every case. For example, code 202 yields the account-name message
     * followed by "(202)", and an unlisted code 999 yields the generic text followed by "(999)".
     */
    public static String getErrorMessage(ParseException e) {
        String msg = "エラーです";
        switch (e.getCode()) {
            case 125:
                msg = "無効なEMailアドレスです";
                break;
            case 101:
                msg = "ユーザー登録/取得できませんでした";
                break;
            case 202:
                msg = "アカウント名は既に使われていました";
                break;
            case 200:
                msg = "アカウント名は必須です";
                break;
            case 203:
                msg = "EMailは既に使われていました";
                break;
            case 204:
                msg = "EMailは必須です";
                break;
            case 155 :
                msg = "サーバー渋滞中です..";
                break;
            case 208 :
                msg = "既にリンク済みです";
                break;
            case 205:
                msg = "未登録のEMailです";
                break;
            case 201:
                msg = "パスワードは必須です";
                break;
            default:
                break;
        }
        msg += "(" + e.getCode() + ")";
        return msg;
    }

}
