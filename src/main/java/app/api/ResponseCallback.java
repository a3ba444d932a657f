/*
 * Receives the parsed result on the main thread, or a failure without details.
 */
package app.api;

import app.model.BaseModel;

public interface ResponseCallback<T extends BaseModel> {
    void onSuccess(ApiResult<T> result);

    void onFailure();
}
