/*
 * Maps internal request URLs to the RequestHandler class that serves them. Each constant builds a
 * prefix from its lowercased name, a path pattern made of the internal URL pattern plus that
 * prefix, and an optional base directory. Two constants override matchesPath with a
 * case-insensitive pattern for one fixed file. createHandler tries the constants in declaration
 * order and takes the first whose pattern matches. It then turns the rest of the URL path into a
 * file path under that constant's directory, checks that the path stays inside it, and constructs
 * the handler reflectively.
 */
package com.velledex.cache;

import com.velledex.f.request.OpenCacheRequest;
import com.velledex.common.cache2.CacheDefaults;
import com.velledex.q.error.WrappedException;
import com.velledex.extender.DefaultAppExtender;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.regex.Pattern;

public enum HandlerType {
	/**
	 * Passing "" rather than null makes setDirectory use the absolute working directory, so by
	 * default only ASSETS gets the containment check in createHandler.
	 */
	ASSETS(StaticResponseHandler.class, ""),
	
	LOOKUPKEY(LookupKeyHandler.class),
	
	ENUM_SITES(AccountListHandler.class),
	
	IS_SITE_UP(AccountMatchHandler.class),
	
	CLIENTACCESSPOLICY(ClientAccessHandler.class) {
		private Pattern pattern = Pattern.compile(CacheDefaults.internalUrlPattern + "/clientaccesspolicy.xml", Pattern.CASE_INSENSITIVE);
			
			@Override
			public final boolean matchesPath(String path) {
				return pattern.matcher(path).matches();
			}
	},
	
	CROSSDOMAIN(CrossDomainHandler.class) {
		private Pattern pattern = Pattern.compile(CacheDefaults.internalUrlPattern + "/crossdomain.xml", Pattern.CASE_INSENSITIVE);
				
		@Override
		public final boolean matchesPath(String path) {
			return pattern.matcher(path).matches();
		}
	};
	
	private final String basePath;
	private final Pattern pathPattern;
	private final String prefix;
	/**
	 * Not final: setDirectory can change it after construction, and every user of the constant
	 * sees the change.
	 */
	private       String directory;
	public final String dataDirectory;
	private final Class<? extends RequestHandler> handlerClass;
	
	/**
	 * null yields "", which createHandler treats as no directory and so skips the containment
	 * check.
	 */
	public final void setDirectory(String baseDir) {
		if(baseDir == null) {
			this.directory = "";
		}
		else{
			this.directory = new File(baseDir).getAbsolutePath();
		}
	}

	HandlerType(Class<? extends RequestHandler> handler) {
		this(handler, null);
	}
	
	HandlerType(Class<? extends RequestHandler> handler, String fs) {
		// For example, ASSETS gives "/assets", whose length createHandler later uses to cut the
		// prefix off the URL path.
		this.prefix = "/" + this.name().toLowerCase();
		setDirectory(fs);
		this.basePath = CacheDefaults.internalHost + prefix;
		
		this.pathPattern = Pattern.compile(CacheDefaults.internalUrlPattern + this.prefix + "/.*");
		this.handlerClass = handler;
		this.dataDirectory = CacheDefaults.internalHost + File.separator + this.name().toLowerCase();
	}
	
	public boolean matchesPath(String path) {
		return pathPattern.matcher(path).matches();
	}
	
	public static boolean matchesAny(String path) {
		HandlerType types[] = HandlerType.values();
		for(HandlerType type : types) {
			if (type.matchesPath(path)) {
				return true;
			}
		}
		return false;
	}
	
	public static RequestHandler createHandler(OpenCacheRequest req, ProxyContext ctx) throws WrappedException {
		HandlerType list[] = HandlerType.values();
		for (HandlerType type : list) {
			if (type.matchesPath(req.url)) {
				// Each handler class must declare a public constructor taking (OpenCacheRequest,
				// DefaultAppExtender, ProxyContext, String). The extender passed to it is always
				// null.
				try {
					
					/* Get the handler constructor with a DefaultAppExtender as a parameter. */
					Constructor<? extends RequestHandler> constructor = type.handlerClass
						.getConstructor(OpenCacheRequest.class, DefaultAppExtender.class, ProxyContext.class, String.class);
					
					DefaultAppExtender sysa = null;
					
					// The prefix is removed by length: URL path /assets/img/a.png loses its first
					// 7 characters and becomes /img/a.png, which is then appended to the
					// directory.
					String absPath = new URL(req.url).getPath().substring(
							/* chop off handler name */
							type.prefix.length()
					);
					
					String path = type.directory + absPath;
					if (type.directory.length() > 0 && !isInsideDirectory(type.directory, path)) {
						throw new IllegalArgumentException("Path outside of handler directory: " + absPath);
					}
					return constructor.newInstance(req, sysa, ctx, path);
				}
				catch (Exception ex) {
					// Every failure, including the outside-directory rejection and a missing
					// constructor, surfaces as IllegalStateException.
					throw new IllegalStateException("Unable to instantiate handler", ex);
				}
			}
		}
		// Reached only when no constant's pattern matched the URL.
		return null;
	}
	
	/**
	 * Canonical paths resolve .. and symbolic links before the comparison. The trailing separator
	 * stops a sibling such as /data/assets2 from passing as inside /data/assets.
	 */
	private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(basePrefix);
	}
}
