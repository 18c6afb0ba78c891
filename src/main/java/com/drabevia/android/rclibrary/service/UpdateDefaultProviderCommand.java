/*
 * Tells the server to make the given provider the default. After the base parser accepts the body
 * and handleErrors finds nothing, a response whose origin equals the bare command key posts
 * message_DefaultProviderSet.
 */
package com.drabevia.android.rclibrary.service;

import android.os.Handler;

import com.drabevia.android.rclibrary.model.Provider;
import com.drabevia.android.rclibrary.util.Constants;

import org.json.JSONObject;

public class UpdateDefaultProviderCommand extends ServerCommand {
    private static final String TAG = UpdateDefaultProviderCommand.class.getSimpleName();
    private final Provider provider;
    private final String updateDefaultProviderKey;

    public UpdateDefaultProviderCommand(Handler _handler, Provider _provider) {
        super(_handler);
        updateDefaultProviderKey = "update_default_provider";
        provider = _provider;
    }

    @Override
    protected String getCommand() {
        String command = updateDefaultProviderKey;
        // A null provider sends the bare key with no query; provider id 7 gives
        // "update_default_provider?provider_id=7".
        if(provider != null) {
            command += "?provider_id=" + provider.getProviderId();
        }
        return command;
    }


    @Override
    public boolean parseResults(String results) {
        // If the base parser rejects the body, false is returned with no JSON parsing and no
        // message.
        boolean ret = super.parseResults(results);
        if(ret) {
            try {
                JSONObject json = new JSONObject(results).getJSONObject("response");
                if(json != null) {
                    if(!handleErrors(json)) {
                        String origin = json.getString("origin");

                        // The origin is compared with the key alone, not with the query string
                        // built by getCommand.
                        if(origin != null && origin.equals(updateDefaultProviderKey)) {
                            handler.sendEmptyMessage(Constants.message_DefaultProviderSet);
                        }
                    }
                }
            } catch(Throwable t) {
                // Any failure while reading the JSON, including a missing "origin" key, is
                // rethrown wrapped in ServerCommandOperationFailedException.
                throw new ServerCommandOperationFailedException(t);
            }
        }

        return ret;
    }
}
