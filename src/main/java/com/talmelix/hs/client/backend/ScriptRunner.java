package com.talmelix.hs.client.backend;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.talmelix.hs.client.core.Constants;
import com.talmelix.hs.client.core.JsStringArrayResult;
import com.talmelix.hs.client.core.ModuleManager;
import com.talmelix.hs.client.core.PhoneApi;
import com.talmelix.hs.client.core.ShellApplication;
import com.talmelix.hs.client.core.ShellModule;
import com.talmelix.hs.client.frontend.ActivityOrganizer;
import com.talmelix.hs.client.frontend.BrowsingActivity;
import com.talmelix.hs.client.frontend.PopupShell;
import com.talmelix.hs.client.frontend.WebShell;
import com.talmelix.hs.client.frontend.PendingScriptCall;
import com.talmelix.hs.client.utils.FetchUtils;
import com.talmelix.hs.client.utils.PhoneUtils;
import com.talmelix.hs.client.utils.ScriptAPI;

import java.lang.ref.SoftReference;
import java.util.HashMap;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import app.util.TraceLog;

public abstract class ScriptRunner {
	
	private static final boolean backgroundTracing = Constants.BACKGROUND_TRACING;
	
	//~ CLASSES

	private static final class RhinoHooks implements ClassShutter, ErrorReporter {
	
		/**
		 * Results are cached by class name under the ScriptRunner class lock, the same lock that
		 * clearAnnotationCache takes. A class that cannot be loaded is cached as not permitted,
		 * and stays denied until the cache is cleared or collected.
		 */
		private boolean isScriptApiClass(String className, Class<?> type) {
			synchronized (ScriptRunner.class) {
				HashMap<String, Boolean> cache = null;
				// The field is read once, so the null check and get() both act on the same
				// reference.
				final SoftReference<HashMap<String, Boolean>> ref = annotationCache;
				if (ref != null) {
					cache = ref.get();
				}
				if (cache != null) {
					final Boolean res = cache.get(className);
					if (res != null) return res;
				}
				else {
					// The map is held only softly, so the GC may drop it under memory pressure; a
					// new empty map is built on the next lookup.
					cache = new HashMap<String, Boolean>();
					annotationCache = new SoftReference<HashMap<String,Boolean>>(cache);
				}
				boolean permitted = false;
				try {
					if (type == null) {
						// A class is loaded by name only for visibleToScripts, which receives a name rather than
						// a Class.
						type = Class.forName(className);
					}
					permitted = type.isAnnotationPresent(ScriptAPI.class);
				} catch (final ClassNotFoundException e) {
					// that's OK, return false
				}
				cache.put(className, permitted);
				return permitted;
			}
		}
		
		public boolean visibleToScripts(final Class clazz) {
			// These three classes pass without touching the annotation cache.
			if (clazz.equals(String.class) || clazz.equals(TalmelixJS.class) || clazz.equals(Object.class)) {
				return true;
			}
	        // logic: (a) String, Object, and TalmelixJS always allowed, (b) permit any class marked with the
	        // @ScriptApi annotation, (c) disallow everything else
	        if (isScriptApiClass(clazz.getName(), clazz)) {
	        	return true;
	        }
	        
			// Denials are logged only when shutter tracing is on; otherwise they are silent.
			if (Constants.RHINO_SHUTTER_TRACING) {
				TraceLog.recordError("hs/sr", "Access to class "
						+ clazz.getName() + " restricted.");
			}
			return false;
		}

		@Override
		public void error(
				String message, 
				String sourceName,
				int lineno, 
				String lineSource, 
				int lineOffset
				) {
			TraceLog.recordError("hs/sr", "At line #" + lineno + "," + lineOffset + ": " + message);
		}

		@Override
		public void warning(
				String message, 
				String sourceName,
				int lineno, 
				String lineSource, 
				int lineOffset
				) {
			TraceLog.warn("hs/sr", "At line #" + lineno + "," + lineOffset + ": " + message);
		}


		@Override
		public boolean visibleToScripts(final String className) {
			// This is the by-name twin of visibleToScripts(Class). The same three classes must be
			// accepted here as there, or the two checks will disagree.
			if (className.equals("java.lang.String") || className.equals(TalmelixJS.class.getName()) || className.equals("java.lang.Object")) {
				return true;
			}
			if (isScriptApiClass(className, null)) {
				return true;
			}
			if (Constants.RHINO_SHUTTER_TRACING) {
				TraceLog.recordError("hs/sr", "Access to class "
						+ className + " restricted.");
			}
			return false;
		}

		@Override
		public EvaluatorException runtimeError(
				String message, 
				String sourceName, 
				int lineno,
				String lineSource, 
				int lineOffset
				) {
			TraceLog.warnIf(backgroundTracing, "hs/sr", "Runtime error at line #" + lineno + "," + lineOffset + ": " + message );
			// The runtime error is logged, and the returned exception is built from the same
			// message and position.
			return new EvaluatorException(message, sourceName, lineno, lineSource, lineOffset);
		}
		
	}
	
	/**
	 * This is null before the first lookup and after clearAnnotationCache. It is read and written
	 * only under the ScriptRunner class lock.
	 */
	static SoftReference<HashMap<String, Boolean>> annotationCache;
	
	public static synchronized void clearAnnotationCache() {
		annotationCache = null;
	}

	private static final StringRequestHandler defaultRunner = new RhinoScriptRunner();
	private static StringRequestHandler activeRunner = defaultRunner;

    /**
     * Runs a script, optionally with the arguments in scriptArgs.
     *
     * A new scope is created for each script run. The script may store results
     * in requestHash through {@code ceq.putResult}.
     *
     * @param context Android context to use
     * @param script Text of the script to run
     * @param scriptArgs Array of arguments for the script
     * @param requestHash HashMap receiving results put by the script
     * @return String of the last result from the script, or null on error
     */
    public static String runScript(
            final Context context,
            final String script,
            String[] scriptArgs,
            HashMap requestHash
            ) 
    {
    	// A whitespace-only script returns null, the same value as a failed run.
    	if (script == null || script.trim().length() == 0) {
    		TraceLog.info("hs/sr", "Null or empty script: nothing to run");
    		return null;
    	}
    	final StringRequestHandler runner;
    	// The runner is copied to a local so the whole request uses one handler.
    	synchronized (activeRunner) {
    		runner = activeRunner;
    	}
    	return runner.handleRequest(context, script, scriptArgs, requestHash);
    }
	
    /**
     * The Phone API which is exposed to the JavaScript engine running in the Backend.
     * <p>Each instance of the class is used to handle just a single script run.</p>
     */
    @ScriptAPI
    public static final class TalmelixJS extends PhoneApi {
    	
    	/**
    	 * The run's Rhino context and scope are kept so that load can evaluate included scripts in
    	 * the caller's scope.
    	 */
    	private final String[] scriptArgs;
    	
        private final HashMap requestHash;
        
    	private final org.mozilla.javascript.Context jsContext;
    	private final Scriptable scope;

    	
        /**
         * Returns the current execution mode.
         */
        @Override
        public String executionMode() { return "backend"; }
        
        TalmelixJS(
        		Context androidContext,
                org.mozilla.javascript.Context cx, 
                Scriptable scope,
                String[] scriptArgs, 
                HashMap requestHash
                ) {
        	super(androidContext);
        	jsContext = cx;
        	this.scope = scope;
            this.scriptArgs = scriptArgs;
            this.requestHash = requestHash;
        }

        /**
         * Returns a particular element in the scriptArgs array passed to the script,
         * or an empty string when there is no such element.
         *
         * @param index
         * @return
         */
        public String getArg(final int index) {
            // A null argument array, or an index past the end, gives "" rather than an error.
            if ((scriptArgs == null) || (index >= scriptArgs.length)) {
                return "";
            }
            return scriptArgs[index];
        }

        @SuppressWarnings("UnusedDeclaration")  
        public int getArgCount() {
            if (scriptArgs == null) {
                return 0;
            }
            return scriptArgs.length;
        }

        /**
         * Retrieve all arguments passed into this script's execution.
         * @return an array of strings, empty when there are no arguments
         */
        public JsStringArrayResult getArgs() {
            final String[] args;
            // A null argument array becomes an empty array, so scripts always receive an array.
            args = (scriptArgs == null) ? new String[0] : scriptArgs;
            return new JsStringArrayResult(args);
        }

        /**
         * A new controller is made on every getPopupController call. Until set, size and hold time
         * are 0, and the screen is required.
         */
        @ScriptAPI
        public final class PopupController {

            double height;
            double width;
            long holdTime;

            String url;
            boolean force;
            boolean excludeFromRecents;

            boolean requireScreen = true;

            /**
             * When set (the default), the popup is only launched while the screen is on.
             * @param requireScreen
             */
            public void setRequireScreen(boolean requireScreen) {
                this.requireScreen = requireScreen;
            }

            /**
             * Sets the hold (shield) time for the popups
             * @param holdTime
             */
            public void setHoldTime(long holdTime) { this.holdTime = holdTime; }

            /**
             * Sets whether the popup launch is forced.
             * @param force
             **/
            public void setForce(boolean force) {
                this.force = force;
            }

            public void setUrl(String url) { this.url = url; }

            /**
             * Sets the popup size as fractions of the screen; values are capped at 0.99.
             */
            public void setDimensions(final double height, final double width) {
                this.height = height;
                this.width = width;
            }

            /**
             * If set, the popup is excluded from the recent tasks list.
             * @param excludeFromRecents
             */
            public void setExcludeFromRecents(boolean excludeFromRecents) {
                this.excludeFromRecents = excludeFromRecents;
            }

            public boolean launchPopup() {
                if (url == null) {
                    TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Popup URL not set");
                    return false;
                }
                if (requireScreen) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    boolean screenOn = pm.isScreenOn();
                    if (!screenOn) {
                        TraceLog.logInfoIf(backgroundTracing, "hs/jsapi", "The screen is off - nag the user some other way");
                        return false;
                    }
                }
            	//try to normalize the width/height percentages
            	if (width >= 1.0 || height >= 1.0)
            		TraceLog.logInfoIf(backgroundTracing, "hs/jsapi", "launchPopup() used with invalid width or height");

            	// Sizes are capped at 0.99. For example, 1.5 becomes 0.99, while 0.5 passes
            	// unchanged.
            	double wPert = Math.min(width, 0.99);
        		double hPert = Math.min(height, 0.99);

                // The popup receives the combined trusted URL, not the raw url.
                final String uri = FetchUtils.combineTrustedUrl(context, url);
                if (uri == null) {
                    TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Can't normalize URL: " + url);
                    return false;
                }
                Intent fgIntent = new Intent(context, PopupShell.class);
                fgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fgIntent.putExtra("com.uscc.ecid.popup.width%", wPert);
                fgIntent.putExtra("com.uscc.ecid.popup.height%", hPert);
                fgIntent.putExtra("com.uscc.ecid.url$", uri);
                fgIntent.putExtra("com.uscc.ecid.popup.shield-time", holdTime);

                if (excludeFromRecents) {
                    fgIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }

                // A false result means no popup was started. force is passed through to decide
                // whether an active foreground activity blocks the launch.
                final boolean launched = ActivityOrganizer.claimMutex(context, fgIntent, force);
                if (!launched)
                	TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Can't launch popup: forground activity active");
                return launched;
            }

            public boolean updatePopup() {
                PopupShell.ShieldRunnable shieldCmd = new PopupShell.ShieldRunnable();
                // Without a url, the shield command's URL is left unset. Size and hold time are
                // always sent, so unset values go out as 0.
                if (url != null) {
                    final String uri = FetchUtils.combineTrustedUrl(context, url);
                    if (uri == null) {
                        TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Can't normalize URL: " + url);
                        return false;
                    } else {
                        shieldCmd.url = uri;
                    }
                }
                shieldCmd.shieldTimeMs = holdTime;
                shieldCmd.widthPrec = Math.min(width,0.99);
                shieldCmd.heightPrec = Math.min(height,0.99);
                ActivityOrganizer.withFrontend(shieldCmd);

                // The result is whatever withFrontend left in posted.
                return shieldCmd.posted;
            }
        }


        public PopupController getPopupController() {
            return new PopupController();
        }

        public Object getBackgroundModule(final String moduleName) {
            if( moduleName == null) {
                TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Null module name requested" );
                return null;
            }

            // The background API is registered the first time it is requested and reused
            // afterwards. If registration leaves it null, null is returned.
            ShellModule entry = ModuleManager.getInstance().mModules.get(moduleName);
            if( entry != null) {
                if (entry.mBackgroundAPI == null) {
                    TraceLog.logInfoIf(backgroundTracing, "hs/jsapi", "Trying to register background API for module: " + entry.mName);
                    entry.registerBackground();
                }
                return entry.mBackgroundAPI;
            }
            TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Module " + moduleName + " not found");
            return null;
        }

        /**
         * Pre-caches the given URL after resolving it against the trusted base.
         */
        @Override
        public void preCacheUrl(final String url, final String expectedEncoding) {
        	// Both the raw URL and the combined one are passed on. The combined one is null when
        	// the url is invalid.
        	queuePreCache(url, FetchUtils.combineTrustedUrl(context, url), expectedEncoding);
        }

        /**
         * Stores a key/value pair in the request results, if a result map was given.
         * @param name
         * @param url
         */
        @SuppressWarnings("unchecked")
		public void putResult(String name, String url) {
        	// Without a result map, results are dropped silently.
        	if (requestHash != null) {
        		requestHash.put(name, url);
        	}
        }

        /**
         * Calls a frontend script, optionally with an array of arguments.
         * The target can be "popup", "webshell", or null for the default frontend.
         * @param js
         * @param args
         * @param target
         * @return whether the script was called; false for an unknown target
         */
        @SuppressWarnings("UnusedDeclaration")
        public boolean callFrontendScript(final String js, final String args[], final String target) {
        	PendingScriptCall pendingScriptCall = new PendingScriptCall();
        	pendingScriptCall.functionName = js;
        	pendingScriptCall.args = args;
    		// A null target selects BrowsingActivity. Target names are matched case-sensitively.
    		if (target == null) {
    			pendingScriptCall.targetClass = BrowsingActivity.class;
    		} else if (target.equals("popup")) {
    			pendingScriptCall.targetClass = PopupShell.class;
    		} else if (target.equals("webshell")) {
    			pendingScriptCall.targetClass = WebShell.class;
    		} else {
                TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Unknown type target: " + target);
                return false;
            }
    		ActivityOrganizer.withFrontend(pendingScriptCall);
    		return pendingScriptCall.called;
        }

        /**
         * Calls a frontend script in the default frontend activity
         * i.e. <code> BrowsingActivity.java </code>
         * @param js
         * @param args
         * @return whether the script was called
         */
        public boolean callFrontendScript(final String js, final String args[]) {
        	return callFrontendScript(js, args, null);
        }

        /**
         * Calls a frontend script without arguments in the default frontend activity
         * i.e. <code> BrowsingActivity.java </code>
         * @param js
         * @return whether the script was called
         */
        public boolean callFrontendScript(final String js) {
        	return callFrontendScript(js, null);
        }

        /**
         * Loads and executes the specified script in this script's scope,
         * using the default credentials.
         */
        @SuppressWarnings("UnusedDeclaration")
        public boolean load(final String url) {
        	return load(url, PhoneUtils.getUsername(context),
            		PhoneUtils.getPassword(context));
        }

        /**
         * Loads and executes the specified script in this script's scope,
         * using the specified <i>username</i> and <i>password</i>.
         */
        @SuppressWarnings("UnusedDeclaration")
        public boolean load(final String url, final String user, final String password) {
			// Every download or script error is caught and turned into false. The included script
			// runs in this script's scope, so its top-level definitions become visible to the
			// caller.
			try {
				final String finalURL = FetchUtils.combineTrustedUrl(context,
						url);
				if (finalURL == null) {
					TraceLog.warnIf(backgroundTracing, "hs/jsapi",
							"Requested include script URL is invalid: " + url);
					return false;
				}
				final FetchUtils.Results simpleHttpResults = 
						FetchUtils.downloadToString(finalURL, user, password,
								true, ShellService.addHandsetHeaders(context, null), null);
				if (simpleHttpResults == null) {
					TraceLog.warnIf(backgroundTracing, "hs/jsapi",
							"Unable to load include script " + url);
					return false;
				}
				// fetched successfully
				final Object result = jsContext.compileString(simpleHttpResults.mContent,
						url, 1, null).exec(jsContext, scope);
				// Only tracing builds log the result, and function results are never logged.
				if (backgroundTracing) {
					if ((result != org.mozilla.javascript.Context.getUndefinedValue())
							&& (!(result instanceof Function))) {
						TraceLog.logDebugIf(backgroundTracing, "hs/jsapi", "Included script " + url
								+ " yielded "
								+ org.mozilla.javascript.Context.toString(result));
					}
				}
				return true;
			} catch (final Throwable e) {
				TraceLog.warnIfThrowable(backgroundTracing, "hs/jsapi", "Error processing script at "
						+ url + ": " + e, e);
			}
			return false;
        }

        /**
         * Fetches the script at the given URI with httpFetch and evaluates it
         * in this script's scope.
         */
        public boolean load(final String uri, final String postBody, final String contentType,
                final boolean docIsTrusted,
                final String excludedAlgorithms) {
            boolean success;
            final String url = FetchUtils.combineTrustedUrl(context, uri);
            if (url == null) {
                TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Invalid URL: " + uri);
                success = false;
            } else {
                final HTTPResults results = httpFetch(url, null, null, false, null);
                if (results == null) {
                    TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Fetch of " + url + " failed");
                    success = false;
                } else {
                    try {
                        // The script is named by the fetch's final URL, so errors point at that
                        // address.
                        jsContext.evaluateString(scope, results.getContent(), results.getFinalURL(), 1, null);
                        success = true;
                    } catch (Throwable e) {
                        final String details = PhoneUtils.exceptionDetails(e);
                        TraceLog.recordException("hs/jsapi", "Script at " + results.getFinalURL() + "failed due to exception: " + details, e);
                        success = false;
                    }
                }
            }
            return success;
        }

        public void navigateTo(String targetUrl, String permission) {
            final String validUrl = FetchUtils.combineTrustedUrl(context, targetUrl);
            if (validUrl == null) {
                TraceLog.warnIf(backgroundTracing, "hs/jsapi", "Invalid URL to navigate to: " + targetUrl);
                return;
            }
            Intent intent = new Intent(context, WebShell.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            ShellApplication.addTargetUrl(intent, validUrl);
            intent.putExtra("com.uscc.ecid.fe.renavigate?", /*true = renavigate*/ true);
            // permission must be non-null. Only the exact value "force" sets update-url.
            intent.putExtra("com.uscc.ecid.fe.update-url?", permission.equals("force"));
            ShellApplication.temporaryFocusLoss();
            context.startActivity(intent);
        }
    } // ScriptRunner.TalmelixJS class

    /**
     * Every request gets a fresh context, scope and TalmelixJS instance. Nothing is carried between
     * runs except the annotation cache.
     */
    private static class RhinoScriptRunner implements StringRequestHandler {

        @Override
        public String handleRequest(
                final Context context,
                final String content,
                String[] scriptArgs,
                HashMap requestHash
                ) {
            String result;
            TraceLog.logDebugIf(backgroundTracing, "hs/sr", "Entering RhinoScriptRunner");

            final org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
            try {
	            // One hooks object is passed to both setup calls, because it implements both
	            // ClassShutter and ErrorReporter.
	            final RhinoHooks classShutter = new RhinoHooks();
	            cx.setOptimizationLevel(-1/*interpreted mode*/);
	            cx.setClassShutter(classShutter);
	            cx.setErrorReporter(classShutter);
	            final ScriptableObject scope = cx.initStandardObjects();
	            cx.getWrapFactory().setJavaPrimitiveWrap(false);
	            // Scripts reach the Java API only through the global "ceq".
	            ScriptableObject.putProperty(scope, "ceq", 
	            		org.mozilla.javascript.Context.javaToJS(new TalmelixJS(context, cx, scope, scriptArgs, requestHash), scope));
	            final Object res = cx.evaluateString(scope, content, "script:", 1, null);
	            result = org.mozilla.javascript.Context.toString(res);
				TraceLog.logDebugIf(backgroundTracing, "hs/sr", "Script result => " + result);
                TraceLog.logInfoIf(backgroundTracing, "hs/sr", "Script result is " + result.length() + " characters");
            }
            catch(final Throwable e) {
            	if ((e instanceof EvaluatorException) || (e instanceof EcmaError) ) {
            		// Expected script errors: log the message only.
                	TraceLog.recordException("hs/sr", e.getMessage(), e);
            	}
            	else {
            		// If something unexpected comes along, get all the details.
	                final String details = PhoneUtils.exceptionDetails(e);
	                TraceLog.recordException("hs/sr", "Script failed due to exception: " + details, e);
            	}
                // Every failure, expected or not, yields null.
                result = null;
            }
            finally {
                // This runs on both the success and the failure path.
                org.mozilla.javascript.Context.exit();
            }
            return result;
        }
    }
}
