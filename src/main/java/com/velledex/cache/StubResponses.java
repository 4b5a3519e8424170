/*
 * Produces local stub responses for a request instead of fetching it. buildStubRequestConfig and
 * buildChromeCompressionStubConfig look up a matching config in the global config and return null
 * when the lookup throws. buildResponse then turns such a config into a handled CacheResult. It
 * fills the result from the config's response, or from the canned not-found response when the
 * config has none or parsing fails.
 */
package com.velledex.cache;

import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.responses.CannedResponses;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;
import com.velledex.common.identity.Preferences;
import com.velledex.http.HttpResponse;
import com.velledex.q.error.WrappedException;

import java.text.ParseException;

public final class StubResponses{

   /**
    * Both return paths give a result marked handled. The stub response is built from the URL, the
    * request and the sync-pending account's id. A ParseException falls through to the canned
    * not-found body, so the caller still gets a filled result.
    */
   static CacheResult buildResponse(OpenCacheRequest req, RequestResponseConfig stubConfig, ProxyContext ctx, Preferences prefs){

      CacheResult out = new CacheResult(req, true);
      out.handled = true;

      if(stubConfig.getResponse() != null){
         try{
            HttpResponse stubBytes = stubConfig.getResponse().getResponse(req.url, req.request, ctx.getAccountManager().getSyncPendingAccount().accountId);
            ThrottleHelper.handleLocalBytes(null, out, stubBytes, req.url, prefs, ctx.getConnectionContext().connectionCount, ctx.getCacheManager());
            return out;
         }catch(ParseException unexpected){
            // ignore, default to canned
         }
      }

      ThrottleHelper.handleFileCache(null, out, CannedResponses.CannedResponse.CANNED_RESPONSE_NOTFOUND, req.url, ctx, prefs);
      return out;
   }


   /**
    * Returns the stubbed request config for the request, or null if it can't be built.
    */
   static RequestResponseConfig buildStubRequestConfig(OpenCacheRequest req){

      // A WrappedException from the lookup maps to null. Callers must check for null before
      // calling buildResponse, which reads stubConfig without a check.
      try{
         return MoboConfigInstance.get().getGlobal().getStubbedRequestConfig(true, req.url, req.request.getHead(false), req.request.getBodyAsString());
      }catch(WrappedException unexpected){
         return null;
      }
   }


   /**
    * Returns the Chrome data compression proxy canary stub config for the request, or null if it can't be built.
    */
   static RequestResponseConfig buildChromeCompressionStubConfig(OpenCacheRequest req){

      // Same lookup pattern as buildStubRequestConfig, but against the compression proxy canary
      // stub config.
      try{
         return MoboConfigInstance.get().getGlobal().getChromeDataCompressionProxyCanaryStubConfig(true, req.url, req.request.getHead(false), req.request.getBodyAsString());
      }catch(WrappedException unexpected){
         return null;
      }
   }
}
