package com.zenlevex.keyinterface;

/**
 * UI Call back, usr response
 *      operation        | parameter | msg
 *    FTF_USER_VERIFY_PIN   |    certID | calling enter pin dialog
 *    FTF_USER_CHANGE_PIN |    certID | calling modify pin dialog
 *    FTF_DO_SIGN                |    certID | to show sign dialog
 *    FTF_CHECK_SIGN            |    certID | "show check usrCert sign, get view data"
 */
public interface FTCallback<ResultInfo,ExtraInfo> {

    /**
     * Asks the app to show or close a dialog; certID names the certificate the request concerns.
     */
    void onShowUI(UICallbackType type, String certID);
    /**
     * ResultInfo and ExtraInfo are fixed per operation, e.g. sign delivers a String result with an
     * Integer extra.
     */
    void onResult(FTUserErrCode errCode, ResultInfo result,  ExtraInfo extraInfo);

    enum UICallbackType{
        FTF_CLOSE_WINDOW(0),
        FTF_USER_VERIFY_PIN(1),
        FTF_USER_CHANGE_PIN(2),
        FTF_CHECK_SIGN(5), /*check signnning cert*/
        FTF_DO_SIGN(6),       /*do you want to sign*/
        FTF_COMFIRE(7),
        FT_CLOSE_LOADING(100),
        FT_GET_SN(101),
        FT_ENUM_CERT(102),
        FT_READ_CERT(103),
        FT_SIGNNING(104),
        FT_REVERSE(105),
        FT_MODIFYING_PWD(106),
        FT_CONNECTING_BTKEY(107),
        FT_IS_DEFAULT_PIN(108),
        FT_GET_PIN_REMAIN_TIMES(109),
        FT_GET_TOKEN_INFO(110),
        FT_INIT_KEY(111),
        FT_GENERATE_KEYPAIR(112),
        FT_GENERATE_P10_REQUEST(113),
        FT_IMPORT_CERT(114);

        private int value = 0;
        /**
         * The number is kept per constant but nothing reads it back; valueOf(int) maps by its own
         * switch.
         */
        UICallbackType(int value){
            this.value = value;
        }

        // only the UI request codes are mapped; every other value falls back to FTF_COMFIRE
        public static UICallbackType valueOf(int value){
            // Codes 7 and above all collapse here, e.g. valueOf(105) gives FTF_COMFIRE, not
            // FT_REVERSE.
            switch(value){
                case 0:
                    return FTF_CLOSE_WINDOW;
                case 1:
                    return FTF_USER_VERIFY_PIN;
                case 2:
                    return FTF_USER_CHANGE_PIN;
                case 5:
                    return FTF_CHECK_SIGN;
                case 6:
                    return FTF_DO_SIGN;
                default:
                    return FTF_COMFIRE;
            }
        }
    }

}
