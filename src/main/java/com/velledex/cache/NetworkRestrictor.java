/*
 * Builds and holds the sets that decide network restriction: app id sets resolved from configured
 * app names, and host sets compiled from configured regular expressions. The constructor stores
 * its collaborators and then calls applyConfig to fill all four sets, and applyConfig can be
 * called again to replace them. appInstall keeps the app sets current as packages come and go, but
 * only for packages the config names. containsApp and matchesHost are static lookups over a given
 * set. Both treat a null set, which means the list is not configured, as no match.
 */
package com.velledex.cache;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

/**
 * Restrict usage by application ID or host.
 */
public class NetworkRestrictor{

   public static final Logger log = LoggerFactory2.INSTANCE.getLogger(NetworkRestrictor.class.getSimpleName());

   /** Whitelisted hosts. Regular expressions. */
   public Set<Pattern> hostWhitelist;

   /** Blacklisted hosts. Regular expressions. */
   public Set<Pattern> hostBlacklist;

   /** Whitelisted apps. Application ids. */
   public Set<Integer> appWhitelist = null;

   /** Blacklisted apps. Application ids. */
   public Set<Integer> appBlacklist = null;

   public final Preferences callback;

   /**
    * Turns configured app names, and selfHost, into the integer ids kept in the app sets; a name
    * it can't resolve throws WrappedException and is skipped.
    */
   private final HandleResolver appResolver;

   /**
    * Resolved through appResolver and added only to the whitelist, each time applyConfig rebuilds
    * it.
    */
   private final String selfHost;


   /**
    * The fields must be assigned before applyConfig runs, because loadAppIds reads appResolver and
    * selfHost.
    */
   public NetworkRestrictor(MoboConfig mc, HandleResolver appResolver, String selfHost, Preferences callback){

      this.appResolver = appResolver;
      this.selfHost = selfHost;
      this.callback = callback;

      applyConfig(mc.getGlobal());
   }


   /**
    * Each call replaces all four sets with new ones, or with null where the config gives no array.
    * Uids that appInstall added earlier are not carried over; the sets are rebuilt from the
    * resolver alone.
    */
   public final void applyConfig(GlobalConfig globalConfig){

      // Only the whitelist passes includeSelf as true, so selfHost's id never lands in the
      // blacklist through this path.
      appWhitelist = loadAppIds(globalConfig.getRestrictNetworkConfig().getAppWhitelist(), "whitelist", true);
      hostWhitelist = loadHostPatterns(globalConfig.getRestrictNetworkConfig().getHostWhitelistRegex(), "whitelist");

      appBlacklist = loadAppIds(globalConfig.getRestrictNetworkConfig().getAppBlacklist(), "blacklist", false);
      hostBlacklist = loadHostPatterns(globalConfig.getRestrictNetworkConfig().getHostBlacklistRegex(), "blacklist");
   }


   /**
    * An app was installed (installed true) or removed: its uid joins or leaves the app whitelist
    * and blacklist whose configured names include the package. A list that is not configured stays
    * null.
    */
   public final void appInstall(MoboConfig mc, String packageName, Boolean installed, int uid){

      GlobalConfig globalConfig = mc.getGlobal();
      // A null installed value counts as a removal.
      boolean add = Boolean.TRUE.equals(installed);
      // Whether the package is listed is decided from the config passed in here, not from the one
      // applyConfig last read.
      updateApp(appWhitelist, globalConfig.getRestrictNetworkConfig().getAppWhitelist(), packageName, add, uid);
      updateApp(appBlacklist, globalConfig.getRestrictNetworkConfig().getAppBlacklist(), packageName, add, uid);
   }


   // ----------------------------------------------------------------------- Private --------------------------------------------------------------------


   private Set<Pattern> loadHostPatterns(String[] hostPatterns, String listName){

      // Null means the list is not configured, which differs from an empty set (configured, but
      // every entry was bad); matchesHost returns false for both.
      Set<Pattern> hostSet = null;

      log.warn("Updating {} hosts: {}", listName, hostPatterns);

      if(hostPatterns != null){
         hostSet = new HashSet<Pattern>();

         for(String hostPattern : hostPatterns){
            try{
               // Each regex is compiled once here; an invalid one is logged and left out, and the
               // rest still load.
               hostSet.add(Pattern.compile(hostPattern));
            }catch(PatternSyntaxException unexpected){
               log.error("Skipping bad host pattern: {}, {}", hostPattern, unexpected.getMessage());
            }
         }
         log.warn("Setting app {}: {}", listName, hostSet.toString());
      }

      return hostSet;
   }


   /**
    * Resolves each configured name to an id and drops unknown names with a log line. For example,
    * ["a", "b"] where b is unknown yields a one-element set, plus selfHost's id when includeSelf
    * is true and it resolves; duplicate ids collapse in the set.
    */
   private Set<Integer> loadAppIds(String[] apps, String listName, final boolean includeSelf){

      Set<Integer> appSet = null;

      log.warn("Updating {} apps: {}", listName, apps);

      if(apps != null){
         appSet = new HashSet<Integer>();

         for(String app : apps){
            try{
               appSet.add(appResolver.resolveId(app));
            }catch(WrappedException unexpected){
               log.error("Skipping unknown app: {}", app);
            }
         }

         // The self entry is added only when the list is configured, since this sits inside the
         // apps != null branch.
         if(includeSelf){
            try{
               appSet.add(appResolver.resolveId(selfHost));
            }catch(WrappedException unexpected){
               log.error("Unable to " + listName + " self: " + selfHost);
            }
         }
         log.warn("Setting app {}: {}", listName, appSet.toString());
      }

      return appSet;
   }


   /**
    * Changes a set only when both the set and the config array are non-null and the array holds
    * packageName exactly (equals, so case matters). The set is the live field, so the change is
    * visible to containsApp at once.
    */
   private static void updateApp(Set<Integer> appSet, String[] apps, String packageName, boolean add, int uid){

      if(appSet == null || apps == null || !java.util.Arrays.asList(apps).contains(packageName)){
         return;
      }
      log.warn("App {} {}: uid={}", packageName, add ? "installed" : "removed", uid);
      if(add){
         appSet.add(uid);
      }else{
         appSet.remove(uid);
      }
   }


   /**
    * A null set (unconfigured list) answers false, the same as an absent id.
    */
   public static boolean containsApp(int appId, Set<Integer> set){

      if(set == null){
         return false;
      }

      return set.contains(appId);
   }


   public static boolean matchesHost(String host, Set<Pattern> hostSet){

      if(hostSet == null){
         return false;
      }

      if(host != null){
         for(Pattern pattern : hostSet){
            Matcher matcher = pattern.matcher(host);
            if(matcher.matches()){
               return true;
            }
         }
      }

      return false;
   }
}
