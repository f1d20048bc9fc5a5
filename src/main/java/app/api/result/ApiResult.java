package app.api.result;

/**
 * A server call's outcome: success, the server's message, and the data.
 */
public class ApiResult<T> {
    public boolean success;
    public String message;
    public T data;

    public ApiResult(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }
}
