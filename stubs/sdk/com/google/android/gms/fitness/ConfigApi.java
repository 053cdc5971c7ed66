// Stand-in for Play services fitness' ConfigApi: disableFit revokes what the app was granted (the
// client's granted scopes are cleared) and answers success.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class ConfigApi {

    ConfigApi() {
    }

    public PendingResult<Status> disableFit(GoogleApiClient client) {
        GoogleApiClient.getGrantedScopes(client.getContext()).clear();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
