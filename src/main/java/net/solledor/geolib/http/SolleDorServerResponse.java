package net.solledor.geolib.http;

/**
 * What the server answered: the HTTP status, its message, and the parsed body on 200 (else null)
 */
public class SolleDorServerResponse<T> {

    private int errorCode;
    private String errorMessage;
    T responseObj;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int _errorCode) {
        this.errorCode = _errorCode;
    }

    public void setErrorMessage(String _errorMessage) {
        this.errorMessage = _errorMessage;
    }

    public T getResponseObj() {
        return responseObj;
    }
}
