package com.facebook.login;

import android.content.Intent;

import com.facebook.AccessToken;

/**
 * The result intent that Facebook's login activity returns, as its LoginFragment makes it
 * (LoginClient.Result's factories are package-private).
 */
public final class LoginResults {
    private static LoginClient.Request request(Intent started) {
        // The started login intent carries its request, and each result must be built on that same
        // request.
        return started.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    private static Intent wrap(LoginClient.Result result) {
        return new Intent().putExtra(LoginFragment.RESULT_KEY, result);
    }

    public static Intent token(Intent started, AccessToken token) {
        return wrap(LoginClient.Result.createTokenResult(request(started), token));
    }

    public static Intent error(Intent started, String message) {
        return wrap(LoginClient.Result.createErrorResult(request(started), message, null));
    }
}
