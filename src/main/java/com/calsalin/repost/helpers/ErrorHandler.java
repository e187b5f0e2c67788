/*
 * Holds one error's code, message text, message resource id, source and type, and gives them
 * getters and setters. The five-argument constructor takes the type as given. The four-argument
 * one works the type out from the numeric value of the code through processErrorCode, so a 404
 * code becomes TYPE_NOT_FOUND and a 429 or any 5xx code becomes TYPE_ENABLE_RETRY.
 */
package com.calsalin.repost.helpers;

public class ErrorHandler {


    public static int TYPE_NOT_FOUND=404;
    public static int TYPE_ENABLE_RETRY=9;

    public static int TYPE_CACHE_FAILED_USER_PROFILE=5;
    public static int TYPE_CACHE_FAILED_IMAGE=6;
    public static int TYPE_CACHE_FAILED_VIDEO=7;

    public static String CODE_REDIRECT_ERROR="1004";
    public static String CODE_TRY_CATCH="1005";
    public static String CODE_CACHE_EXISTS="1006";


    private String errorCode;
    private String errorMessage;
    private int errorMessageResId;
    private int errorType;
    private int errorSource;


    public ErrorHandler(String errorCode, String errorMessage, int errorMessageResId, int errorSource
            , int errorType){
        this.errorCode=errorCode;
        this.errorMessage=errorMessage;
        this.errorMessageResId=errorMessageResId;
        this.errorType=errorType;
        this.errorSource=errorSource;
    }

    public ErrorHandler(String errorCode, String errorMessage, int errorMessageResId, int errorSource){
        this.errorCode=errorCode;
        this.errorMessage=errorMessage;
        this.errorMessageResId=errorMessageResId;
        this.errorSource=errorSource;
        // Integer.valueOf throws NumberFormatException if errorCode is null or not numeric. A
        // numeric code outside the mapped ranges, such as CODE_TRY_CATCH "1005", gets type 0.
        this.errorType=processErrorCode(Integer.valueOf(errorCode));
    }

    /**
     * Maps a status-like code to a type: 404 gives 404, and 429 or 500..599 gives 9. For example
     * 503 gives 9, while 400 or 600 falls through to 0.
     */
    public int processErrorCode(int errorCode){
        if(errorCode==404)
            return TYPE_NOT_FOUND;
        else if(errorCode==429 ||(errorCode>=500 && errorCode<600))
            return TYPE_ENABLE_RETRY;
        return 0;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public int getErrorMessageResId() {
        return errorMessageResId;
    }

    public void setErrorMessageResId(int errorMessageResId) {
        this.errorMessageResId = errorMessageResId;
    }
    public int getErrorType() {
        return errorType;
    }

    public void setErrorType(int errorType) {
        this.errorType = errorType;
    }

    public int getErrorSource() {
        return errorSource;
    }

    public void setErrorSource(int errorSource) {
        this.errorSource = errorSource;
    }
}
