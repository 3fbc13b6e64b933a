package com.lanravio.kmeter.helper;

import com.lanravio.kmeter.model.SocialModel;

/**
 * Told when a Google or Facebook sign-in has given an account.
 */
public interface SocialUserCallback {
    void onSocialSuccess(SocialModel socialModel);
}
