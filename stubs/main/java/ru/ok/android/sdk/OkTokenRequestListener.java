// Stand-in for the Odnoklassniki Android SDK 1.x (only 2.x, with another API, is served).
package ru.ok.android.sdk;

public interface OkTokenRequestListener {
    void onSuccess(String accessToken);

    void onCancel();

    void onError();
}
