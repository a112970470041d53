package com.dranonix.ilit.network;

public enum ContentTypeHTTP {
    JSON("application/json"),
    TEXT("text/html"),
    /**
     * The boundary token is fixed, so any multipart body must separate its parts with this same
     * string.
     */
    MULTIPART("multipart/form-data; boundary=66499882746641449");

    private String contentType;
    ContentTypeHTTP(String type){
        contentType = type;
    }
    /**
     * The header value, such as "application/json" for JSON.
     */
    public String getContentType(){
        return contentType;
    }
}
