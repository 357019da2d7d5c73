/*
 * Holds either a result or an error code, and success is judged only by errorCode being 0, so
 * ofError(0) would report success with a null result.
 */
package com.iflytek.crashcollect.request;

public class Response<T> { 
    
    public int errorCode;
    
    public T result; 
    
    public static <T> Response<T> ofResult(T result){ 
        return new Response<T>(result); 
    } 
    
    public static <T> Response<T> ofError(int errorCode){ 
        return new Response<T>(errorCode); 
    } 
    
    private Response(T result) { 
        this.result = result; 
        this.errorCode = 0; 
    } 
    
    private Response(int errorCode) { 
        this.result = null; 
        this.errorCode = errorCode; 
    } 
    
    public boolean isSuccess(){ 
        return errorCode == 0; 
    } 
}
