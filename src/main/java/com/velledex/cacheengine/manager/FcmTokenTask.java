/*
 * Runs FcmTokenSender.sendFcmToken on its own thread, passing the token, the service's prefs and
 * dataStore, and a new JacksonParser. The Preferences it returns replace service.prefs.
 */
package com.velledex.cacheengine.manager;

import com.velledex.mmcclient.FcmTokenSender;
import com.velledex.json.jackson.JacksonParser;

/** Sends a received FCM token off the handler thread. */
final class FcmTokenTask implements Runnable
{
    final ServiceManagerIntentService service;
    final String token;

    FcmTokenTask(ServiceManagerIntentService service, String token)
    {
        this.service = service;
        this.token = token;
    }
    
    @Override
    public final void run()
    {
        try
        {
            service.prefs = FcmTokenSender.sendFcmToken(token, service.prefs, new JacksonParser(), service.dataStore, ServiceManagerIntentService.log);
            return;
        }
        catch (Exception e)
        {
            // Any exception ends the task with only this log entry. The service's prefs are left
            // unchanged and nothing is rethrown to the thread.
            ServiceManagerIntentService.log.error("handleFcmToken", e);
            return;
        }
    }
}
