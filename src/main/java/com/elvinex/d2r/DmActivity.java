/*
 * Runs a native game host on a SurfaceView, and before it can boot leads the player through setup
 * pages that startHost walks in a fixed order: all-files access, unpacking game files from a zip
 * in Downloads, then importing or generating a content pack, with a failure page for each step.
 * Long jobs run on worker threads and report through static volatile flags and LoadPageView's
 * static setters, so a recreated activity can find work still running in the process and show it
 * again. Native code calls back through static methods, which reach the live instance through the
 * weak current reference and then switch to the UI thread. Once nativeStart succeeds, the activity
 * forwards keys, joystick motion, touches, focus levels, memory warnings, display rates and
 * document-picker results to the host.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.text.Editable;
import android.text.InputType;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Host activity: the game surface with its touch overlay, plus the pages shown
 * before the native host starts (file access prompt, S2X.zip extraction, pack
 * import and pack generation, and their failure screens).
 */
public class DmActivity extends Activity implements SurfaceHolder.Callback,
		DisplayManager.DisplayListener, InputManager.InputDeviceListener
{
	/**
	 * Boots the native host. startHost treats any negative result as a failure and branches on -2,
	 * -5, -9, -10 and the codes accepted by contentMissing; zero or above marks the activity
	 * started.
	 */
	static native int nativeStart(String filesDir, String externalDir,
			String gameDataDir, String locale, String version);
	/**
	 * Hands the current surface and its pixel size to the host; surfaceDestroyed passes null with
	 * 0 by 0 to detach it, and surfaceChanged sends each new size.
	 */
	static native void nativeSurface(Object surface, int w, int h);
	/**
	 * Focus levels used by the lifecycle methods: 3 after boot and on resume, 2 on start, 1 on
	 * stop and 0 on pause.
	 */
	static native void nativeFocus(int state);
	static native void nativeMemoryWarning(int level);
	static native void nativeShutdown();
	/**
	 * Pointer ids and coordinates travel as parallel arrays; releaseTouches sends action 0 with
	 * three empty arrays to tell the host no finger is down.
	 */
	static native void nativeTouch(int action, int[] ptrs, float[] xs, float[] ys);
	/**
	 * Returns true when the host consumed the key, which stops dispatchKeyEvent from passing the
	 * event on to the framework.
	 */
	static native boolean nativePadKey(int dev, int vid, int pid, int src,
			int keycode, boolean down);
	static native boolean nativePadMotion(int dev, int vid, int pid, int src,
			float lx, float ly, float rx, float ry,
			float lz, float rz, float hx, float hy);
	/**
	 * Drops the pad with this device id; onInputDeviceRemoved calls it once the host has started.
	 */
	static native void nativePadDrop(int dev);
	/**
	 * Answers one text request opened through showNativeInput. openInput sends accepted false with
	 * empty text when it cannot open a dialog or the dialog closes without Confirm.
	 */
	static native void nativeTextResult(long reqId, boolean accepted, String text);
	/**
	 * Receives the Downloads path, or an empty string when all-files access is missing, together
	 * with the build hash and build number strings.
	 */
	static native void nativeSaveInit(String downloadsDir, String buildHash,
			String buildNumber);
	/**
	 * Reports a staged save copy path, or a reply starting with '!' such as !io or !limit,
	 * together with the document id of the pick (which may be null).
	 */
	static native void nativeSavePickedFrom(String path, String docId);
	static native void nativeSaveExported(boolean ok);
	static native void nativeThirdPartyNotices(boolean present);
	/**
	 * Current GPU driver setting; showGraphicsFailure passes it to BootFailKeys.alreadyAuto to
	 * decide whether the restore button becomes a plain retry.
	 */
	static native int nativeGpuDriverMode();
	/**
	 * Resets the driver setting. restoreDriverAndRestart logs a positive result as changed back to
	 * automatic, zero as already automatic and a negative result as not writable.
	 */
	static native int nativeGpuDriverRestore();

	/**
	 * Build identity stored next to per-build counters in shared preferences: the generation try
	 * count is tied to it, and the stale-pack and missing-content relaunches are each allowed once
	 * while the stored stamp equals this value.
	 */
	private static final long BUILD_STAMP = 1794853591L;

	/**
	 * Most recently created instance, read by static callbacks from native and worker threads.
	 * Being weak, it does not keep a destroyed activity alive; postUi and the other static entry
	 * points drop their work when it is empty.
	 */
	private static WeakReference<DmActivity> current = new WeakReference<DmActivity>(null);
	private DisplayManager displays;

	/** Last preferredDisplayModeId applied to our Window. Re-applied on a 1 Hz poll. */
	private int preferredModeId = -1;
	/**
	 * Posts to the main looper, so modePoll changes window attributes on the UI thread.
	 */
	private final Handler modeHandler = new Handler(Looper.getMainLooper());
	/**
	 * startHost starts this loop after a successful boot (removing any earlier copy first), and
	 * onDestroy removes it.
	 */
	private final Runnable modePoll = new Runnable() {
		@Override public void run() { applyPreferredMode(); modeHandler.postDelayed(this, 1000); }
	};


	private SurfaceView view;
	private TouchOverlay touchOverlay;
	private FrameLayout gameFrame;
	/**
	 * resumed follows onResume and onPause; started becomes true once nativeStart succeeds;
	 * libraryLoaded guards calls such as nativeSurface and nativeRefresh made before boot;
	 * prompting and importing mark which setup page is up and change how keys are handled.
	 */
	private boolean resumed, started, libraryLoaded, prompting, importing, loadPageDemo;
	private LoadPageView loadPage;
	/**
	 * Only one text dialog at a time: openInput refuses a new request while this is set, and the
	 * dismiss listener clears it only if it still points at the dialog being closed.
	 */
	private AlertDialog inputDialog;
	/**
	 * Request codes that onActivityResult routes on; they only need to differ from each other.
	 */
	private static final int REQ_SAVE_PICK = 7101;
	private static final int REQ_SAVE_EXPORT = 7102;
	private static final int REQ_SAVE_FOLDER = 7103;
	private static final int REQ_GPU_DRIVER = 7104;
	/** Serial worker for the GPU-driver import unzip; never the UI thread. */
	private static final ExecutorService GPU_DRIVER_IO =
			Executors.newSingleThreadExecutor();
	/** Source file of the export whose CREATE_DOCUMENT panel is open. */
	private String saveExportPath;

	/** Entries a pack directory must contain before it is imported. */
	private static final String[] IMPORT_ITEMS = {"out", "shaders", "overlay", "derived.tsv", "pack_info.txt"};

	/* Generation, extraction and their failures are process-wide, so a recreated activity picks them up again. */
	private static volatile boolean generating;
	/**
	 * Progress record shared by the generator thread and the UI: step, shader directory and count,
	 * summary lines, product and failure kind. genPoll and failureText read it; generate,
	 * failEarly and failGenerationLimit reset it first.
	 */
	private static final PackGenerator.State genState = new PackGenerator.State();
	/** Wall clock of the current generation start; MAX_VALUE when no generation ran. */
	private static volatile long genStartMs = Long.MAX_VALUE;
	/** Decides start/stop of the generation foreground service. */
	private static final GenServicePolicy genService = new GenServicePolicy();
	/** Set from the load page (Back / B) to cancel the running extraction. */
	private static final AtomicBoolean zipCancel = new AtomicBoolean(false);
	/**
	 * zipRunning covers the worker from start to end. zipPageShown says the worker has switched to
	 * its progress page, so a later startHost knows to rebuild that page. zipDone stops
	 * ensureZipUnpacked from searching again after a successful extraction in this process.
	 */
	private static volatile boolean zipRunning, zipDone, zipPageShown;
	/** true = paused on its own page; the player resumes explicitly. */
	private static volatile boolean zipPaused;
	/** The extraction failure page, kept so re-entering startHost re-shows it instead of re-running extraction. */
	private static volatile String zipFailTitle, zipFailure;
	/** Whether this activity already shows the paused page. */
	private boolean zipPausedShown;
	/**
	 * genLogText is the scrubbed log that Share sends; genFailTitle titles the failure page and
	 * the load page's fail line, falling back to the generic failed text when null.
	 */
	private static volatile String genLogText, genFailTitle;
	/** The failure page, kept so re-entering startHost re-shows it instead of re-running. */
	private static volatile String genFailure;
	/**
	 * Whether the failure page offers Retry. failGenerationLimit sets it; generate and
	 * retryGeneration clear it before a new run.
	 */
	private static volatile boolean genRetryOffered;
	/** The share chooser for the generation log is open; onResume keeps the failure page then. */
	private static volatile boolean genShareOpen;
	/**
	 * Keeps restoreDriverAndRestart from handling a second tap or A press while the first is in
	 * progress.
	 */
	private boolean restoring;
	/**
	 * One preference file holds the regeneration markers and, through GEN_TRIES_PREFS, the
	 * generation try counter.
	 */
	private static final String REGEN_PREFS = "dm_regen";
	private static final String REGEN_FOR_KEY = "overlay_regen_for";
	private static final String CONTENT_REGEN_FOR_KEY = "content_regen_for";
	/** Input directory of the last generation, used by Retry. */
	private static volatile File genRetryBase;
	/** Vendor id of the last gamepad that pressed a key, for the button glyph in the pad hint. */
	private static volatile int padVendor;
	/**
	 * Views of the page built by showGenScreen. They are nulled at the start of each rebuild, so
	 * focus checks never match buttons of a page that has been replaced.
	 */
	private TextView genPadHint;
	private Button genShareBtn, genRetryBtn;
	/** Native boot failure code; 0 = none. */
	private static volatile int bootFailure;
	/** The last driver restore on the graphics failure page failed. */
	private static volatile boolean bootRestoreFailed;
	/** The failure page found the driver setting already on automatic; the button becomes a plain retry. */
	private boolean bootAlreadyAuto;
	/**
	 * Views of the graphics failure page. dispatchKeyEvent and dispatchGenericMotionEvent treat an
	 * attached bootRestoreBtn as the sign that this page is showing, and showStartError nulls all
	 * three.
	 */
	private Button bootRestoreBtn, bootShareBtn;
	private TextView bootPadHint;
	/**
	 * Set once per process by startCommunityFetch; it is read and written from prefetchCommunity
	 * and from showLoadPage's callers, which run on the UI thread.
	 */
	private static boolean communityStarted;
	/** Last community status line, also handed to the native host. */
	static volatile String communityLast = "";

	/** Load page stage indices shown during generation. */
	static final int[] GEN_STAGES = {9, 2, 3, 4, 5, 6, 7};

	/**
	 * Schedules genPoll on the main thread while a generation runs, every 500 ms.
	 */
	private final Handler genHandler = new Handler(Looper.getMainLooper());

	/** Poll the generation state and swap the load page from generation to loading. */
	private final Runnable genPoll = new Runnable() {
		@Override public void run() {
			// A destroyed Activity must not keep polling and swapping a load page into the torn-down view tree.
			if (isDestroyed()) return;
			// A recorded failure takes precedence over progress: it marks the load page failed,
			// replaces it with the failure page and ends the poll without rescheduling.
			if (genFailure != null) {
				LoadPageView.fail(genFailTitle != null ? genFailTitle : genFailure);
				showGenFailure();
				return;
			}
			if (generating) {
				// While SHADERS run, progress comes from the count of produced .xgs files.
				if (genState.step == PackGenerator.Step.SHADERS && genState.shaderDir != null)
					genState.shadersMade = PackGenerator.count(new File(genState.shaderDir), ".xgs");
				// SHADERS progress is produced / SHADER_TOTAL (6931), capped at 1.0. For example,
				// 3465 files gives about 0.5, and counts above 6931 stay at 1.0.
				if (genState.step == PackGenerator.Step.SHADERS)
					LoadPageView.set(PackGenerator.loadStage(genState.step), Math.min(1.0,
						genState.shadersMade / (double) PackGenerator.SHADER_TOTAL),
						genState.shadersMade, PackGenerator.SHADER_TOTAL, 0, 0);
				else
					LoadPageView.set(PackGenerator.loadStage(genState.step), 0, 0, 0, 0, 0);
				// Reschedules only while generating is still true, so the poll ends on its own
				// when the worker finishes.
				genHandler.postDelayed(this, 500);
			} else {
				// Generation ended without failure. The load page is finished, and startHost runs
				// again only when resumed, because otherwise onResume's own startHost call picks
				// up from here.
				LoadPageView.finish();
				if (resumed) startHost();
			}
		}
	};

	@Override
	protected void onCreate(Bundle bundle)
	{
		// Only window setup happens here; the host is started later by startHost, which onResume
		// and surfaceChanged both call.
		super.onCreate(bundle);
		// Makes this instance the target of static callbacks, replacing any earlier instance.
		current = new WeakReference<DmActivity>(this);
		displays = getSystemService(DisplayManager.class);
		// Display changes feed updateRefresh. The input listener is registered so
		// onInputDeviceRemoved can tell the host when a pad is gone.
		if (displays != null) displays.registerDisplayListener(this, null);
		InputManager im = getSystemService(InputManager.class);
		if (im != null) im.registerInputDeviceListener(this, null);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Lets the surface extend under display cutouts; the overlay keeps its controls clear of
		// them with the insets listener set up in startHost.
		getWindow().getAttributes().layoutInDisplayCutoutMode =
			WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
		view = new SurfaceView(this);
		// Surface callbacks pass the surface to the host and re-enter startHost once it has a
		// size.
		view.getHolder().addCallback(this);
		// Kept as a field because setup pages replace the content view; startHost sets it back as
		// content whenever it has no parent.
		gameFrame = new FrameLayout(this);
		gameFrame.addView(view, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(gameFrame);
		immersive();
	}

	/**
	 * Hides status and navigation bars; a swipe shows them only transiently. onResume,
	 * onWindowFocusChanged and the input dialog's dismiss listener call it again so the bars stay
	 * hidden after those transitions.
	 */
	private void immersive()
	{
		WindowInsetsController c = getWindow().getInsetsController();
		if (c != null) {
			c.hide(WindowInsets.Type.systemBars());
			c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		}
	}

	/** Shows the permission prompt page until "all files access" is granted. */
	private boolean ensureFileAccess()
	{
		// With access granted, the prompt state is cleared so dispatchKeyEvent stops mapping A,
		// Start and Enter to opening the settings screen.
		if (Environment.isExternalStorageManager()) {
			prompting = false;
			return true;
		}
		// Without access, a load page in prompt mode is shown. A tap, or A/Start/Enter through
		// dispatchKeyEvent, opens the settings screen, and returning from it runs onResume, which
		// checks again.
		LoadPageView page = new LoadPageView(this);
		LoadPageView.prompt("dmLoadPermTitle", LoadPageView.ui("dmLoadPermBody"), "dmLoadPermHint");
		page.setOnTap(this::openFileAccessSettings);
		loadPage = page;
		prompting = true;
		setContentView(page);
		return false;
	}

	private void openFileAccessSettings()
	{
		// Tries the per-app all-files access screen first, then the general list. If neither
		// exists it only logs, and the prompt page stays up.
		try {
			startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
				Uri.parse("package:" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			try {
				startActivity(new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"));
			} catch (ActivityNotFoundException e1) {
				Log.w("dm", "权限提示页：系统没有「所有文件访问」设置页：" + e1);
			}
		}
	}

	private static String readText(File f)
	{
		try {
			// Reads the whole file as UTF-8; a missing or unreadable file gives null, which
			// callers such as packProduct and unpackIfChanged treat as no content.
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	/** The PRODUCT= line of pack_info.txt. */
	private static String packProduct(String info)
	{
		// Splits on \n only, and trim removes surrounding whitespace, including a trailing \r. For
		// example, a line "PRODUCT= abc " gives "abc". Null info or no such line gives null.
		if (info != null)
			for (String line : info.split("\n"))
				if (line.startsWith("PRODUCT=")) return line.substring(8).trim();
		return null;
	}

	/** Imports or generates the pack when needed; true once the installed pack can be used. */
	private boolean ensureImported(File src)
	{
		// While an import runs, this returns false, which holds startHost here; the import worker
		// calls startHost itself when it is done.
		if (importing) return false;
		File dm = new File(getFilesDir(), "dm");
		File ext = getExternalFilesDir(null);
		// StartupDecision compares the source pack, the installed pack, the external dm dir, the
		// expected product string and whether a generation is running. GENERATE and IMPORT start
		// work and return false; any other action lets startHost go on.
		StartupDecision.Action action = StartupDecision.decide(src, dm,
			ext == null ? null : new File(ext, "dm"), "3.3.94012-r47", generating);
		if (action == StartupDecision.Action.GENERATE) {
			// Generation reads game files from the parent of the android folder, which is the game
			// base.
			generate(src.getParentFile(), dm);
			return false;
		}
		if (action == StartupDecision.Action.IMPORT) {
			importing = true;
			showLoadPage();
			LoadPageView.title(null);
			LoadPageView.begin(new int[] { 1 }, null);
			// The copy runs off the UI thread. Progress goes through LoadPageView's static
			// setters, and the result is posted back, where importing is cleared before either the
			// error page or a fresh startHost.
			new Thread(() -> {
				String err;
				try {
					importPack(src, dm, (done, total) ->
						LoadPageView.set(0, total > 0 ? (double) done / total : 0, 0, 0, done, total));
					err = null;
				} catch (IOException e) {
					err = e.getMessage() == null ? e.toString() : e.getMessage();
				}
				final String failed = err;
				runOnUiThread(() -> {
					importing = false;
					if (failed != null) {
						LoadPageView.fail(failed);
						showStartError(getString(R.string.dmAndroidImportFailed, failed));
						return;
					}
					LoadPageView.finish();
					startHost();
				});
			}, "dm-import").start();
			return false;
		}
		return true;
	}

	/** Extracts the game files from an S2X.zip in Downloads when they are missing; true when nothing is to be done. */
	private boolean ensureZipUnpacked(File downloads, File base)
	{
		// Lists what generation still lacks under base. An empty list, or an extraction that
		// already finished in this process, skips the Downloads search, so zip stays null.
		List<String> missing = PackGenerator.missingInputs(base);
		// Search only when generation still lacks inputs and no extraction finished in this process.
		File zip = missing.isEmpty() || zipDone ? null : S2xZip.find(downloads);
		// A running or paused extraction keeps its page even once the inputs it wrote so far exist.
		if (!zipRunning && !zipPaused && !S2xZip.shouldOffer(missing, zip)) return true;
		// A failure from an earlier run is shown again rather than retried. onResume clears it
		// when no extraction is running or paused, so the next startHost tries again.
		if (zipFailure != null) { showZipFailure(); return false; }
		if (zipPaused) {
			// Show the paused page once; repeated startHost calls must not rebuild it and steal focus.
			if (!zipPausedShown) { showZipPaused(); zipPausedShown = true; }
			return false;
		}
		if (zipRunning) {
			// The worker switched to its progress page, but this instance has none attached (for
			// example after recreation), so a fresh load page is built.
			if (zipPageShown && (loadPage == null || loadPage.getParent() == null))
				showLoadPage();
			return false;
		}
		// Not running, not paused, no recorded failure, and the zip is worth offering: extraction
		// starts.
		startZip(zip, base);
		return false;
	}

	/**
	 * Resets the cancel, pause, page and failure state before the worker starts, so nothing left
	 * from an earlier run shows. The worker holds only the application context and reaches the UI
	 * through postUi, so it keeps running across activity recreation.
	 */
	private void startZip(final File zip, final File base)
	{
		zipCancel.set(false);
		zipRunning = true;
		zipPageShown = false;
		zipPaused = false;
		zipPausedShown = false;
		zipFailTitle = null;
		zipFailure = null;
		final Context app = getApplicationContext();
		// Read once here; the worker formats it with Locale.ROOT on each progress callback.
		final String progressOf = app.getString(R.string.dmAndroidZipProgress);
		new Thread(new Runnable() { public void run() {
			try {
				// Throwables not handled inside runZip, runtime errors included, end here and
				// become the extraction failure page.
				runZip(app, zip, base, progressOf);
			} catch (Throwable t) {
				// Any failure must end on the failure page, not on a stuck load page.
				Log.e("dm", "S2X.zip: " + t);
				finishZipFailure(app.getString(R.string.dmAndroidZipFailTitle),
					app.getString(R.string.dmAndroidZipFailed, t.toString()));
			}
		} }, "dm-s2x-zip").start();
	}

	/**
	 * Validates the archive, checks free space, then extracts. It ends in one of three states:
	 * success (zipDone set, then startHost), paused after cancel, or finishZipFailure. It runs on
	 * the worker thread, so every UI step goes through postUi.
	 */
	private static void runZip(Context app, File zip, File base, String progressOf)
	{
		S2xZip.Plan plan;
		try { plan = S2xZip.plan(zip); }
		catch (IOException e) {
			finishZipFailure(app.getString(R.string.dmAndroidZipFailTitle),
				app.getString(R.string.dmAndroidZipFailed, message(e)));
			return;
		}
		// A rejected plan reports its reason; otherwise the message lists the entries missing from
		// the archive.
		if (!plan.ok()) {
			String msg = plan.reject != null
				? app.getString(R.string.dmAndroidZipReject, plan.reject)
				: app.getString(R.string.dmAndroidZipNeedFiles,
					String.join(", ", plan.missing));
			finishZipFailure(app.getString(R.string.dmAndroidZipFailTitle), msg);
			return;
		}
		long need = S2xZip.spaceNeeded(plan, base);
		// Space is measured on the nearest existing ancestor of base, so a base folder that does
		// not exist yet still gets a figure.
		if (need > usableSpace(base)) {
			finishZipFailure(app.getString(R.string.dmAndroidZipFailTitle),
				app.getString(R.string.dmAndroidZipNoSpace, gb(need)));
			return;
		}

		// Set before the page is posted, so a startHost that happens to run first sees
		// zipPageShown and builds the progress page itself.
		zipPageShown = true;
		LoadPageView.begin(new int[] { 1 }, null);
		LoadPageView.title(app.getString(R.string.dmAndroidZipTitle));
		postUi(a -> { a.showLoadPage(); });

		S2xZip.Result r;
		try {
			// Progress is measured in bytes read; the note shows the current label with both sizes
			// in decimal GB, so 1500000000 of 3000000000 bytes reads 1.5 and 3.0.
			r = S2xZip.extract(plan, base, (read, total, label) -> {
				LoadPageView.set(0, total > 0 ? (double) read / total : 0, 0, 0, read, total);
				LoadPageView.note(String.format(Locale.ROOT, progressOf, label, gb(read), gb(total)));
			}, zipCancel);
		} catch (IOException e) {
			finishZipFailure(app.getString(R.string.dmAndroidZipFailTitle),
				app.getString(R.string.dmAndroidZipFailed, message(e)));
			return;
		}

		if (r == S2xZip.Result.OK) {
			zipRunning = false;
			zipPageShown = false;
			zipDone = true;
			postUi(a -> {
				LoadPageView.finish();
				// Only a resumed activity goes on to the host; otherwise the next onResume runs
				// startHost, which now finds zipDone set.
				if (a.resumed) { a.startHost(); }
			});

		} else if (r == S2xZip.Result.CANCELLED) {
			// Cancel from Back or B leaves the paused page up; extraction starts again only
			// through resumeZip.
			zipRunning = false;
			zipPageShown = false;
			zipPaused = true;
			postUi(a -> { a.zipPausedShown = true; a.showZipPaused(); });
		} else {
			// Any other result is reported as a failed integrity check of the extracted files.
			finishZipFailure(app.getString(R.string.dmAndroidZipFailTitle),
				app.getString(R.string.dmAndroidZipFailed,
					app.getString(R.string.dmAndroidZipCheckFailed)));
		}
	}

	private static void finishZipFailure(String title, String msg)
	{
		// Clears the running, page and pause flags and keeps title and message in static fields,
		// so the failure page survives recreation and ensureZipUnpacked shows it on later
		// startHost calls.
		zipRunning = false;
		zipPageShown = false;
		zipPaused = false;
		zipFailTitle = title;
		zipFailure = msg;
		postUi(DmActivity::showZipFailure);
	}

	private static void postUi(Consumer<DmActivity> task)
	{
		// Runs task on the UI thread of the current instance. It does nothing when there is none,
		// or when that instance is destroyed by the time the runnable executes; the static state
		// set before the call remains either way.
		DmActivity a = current.get();
		if (a == null) return;
		a.runOnUiThread(() -> { if (!a.isDestroyed()) task.accept(a); });
	}

	private static String message(IOException e)
	{
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	private static String gb(long bytes)
	{
		// Decimal gigabytes with one decimal place; for example 2500000000 bytes gives "2.5".
		return String.format(Locale.ROOT, "%.1f", bytes / 1e9);
	}

	/** Usable space of the nearest existing directory on the way to where. */
	private static long usableSpace(File where)
	{
		// Walks up parent folders until one exists; if none does, 0 usable bytes is reported,
		// which fails any positive space need.
		File f = where;
		while (f != null && !f.exists()) f = f.getParentFile();
		return f == null ? 0 : f.getUsableSpace();
	}

	private void showZipPaused()
	{
		// A plain page with a Resume button. While zipPaused holds, A on a gamepad also resumes,
		// through dispatchKeyEvent.
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(64, 48, 64, 48);
		box.setGravity(Gravity.CENTER_VERTICAL);
		TextView t = new TextView(this);
		t.setTextSize(24);
		t.setText(R.string.dmAndroidZipPaused);
		box.addView(t);
		TextView m = new TextView(this);
		m.setTextSize(18);
		m.setText(R.string.dmAndroidZipPausedBody);
		m.setPadding(0, 24, 0, 0);
		box.addView(m);
		Button go = new Button(this);
		go.setText(R.string.dmAndroidZipResume);
		go.setAllCaps(false);
		go.setOnClickListener(v -> resumeZip());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 32;
		box.addView(go, lp);
		go.requestFocus();
		setContentView(box);
	}

	/** The user's explicit way out of the paused state. */
	private void resumeZip()
	{
		// A second press after the first has already cleared zipPaused does nothing.
		if (!zipPaused) return;
		zipPaused = false;
		zipPausedShown = false;
		// The extraction goes on from where it stopped, even when the inputs it needs already exist.
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Finds the zip and computes the base from Downloads again, with the same lookup startHost
		// uses.
		startZip(S2xZip.find(downloads), PackGenerator.gameBase(downloads));
	}

	private void showZipFailure()
	{
		// Reuses the generation failure layout without Share or Retry buttons.
		showGenScreen(zipFailTitle != null ? zipFailTitle
				: getString(R.string.dmAndroidZipFailTitle),
			zipFailure, null, false, false);
	}

	/** Applies a generation event to the foreground service policy. */
	private static void applyGenService(Context ctx, GenServicePolicy.Event ev)
	{
		// The policy decides from the sequence of events. Only START and STOP act on the
		// foreground service; any other action leaves it as it is.
		GenServicePolicy.Action a = genService.apply(ev);
		if (a == GenServicePolicy.Action.START) {
			GenForegroundService.start(ctx);
			Log.i("dm", "生成前台服务：开（" + ev + "）");
		} else if (a == GenServicePolicy.Action.STOP) {
			GenForegroundService.stop(ctx);
			Log.i("dm", "生成前台服务：关（" + ev + "）");
		}
	}

	private static final String GEN_TRIES_PREFS = REGEN_PREFS;
	private static final String GEN_TRIES_FOR = "gen_tries_for";
	private static final String GEN_TRIES = "gen_tries";

	/** The generation attempt budget is counted per build. */
	private boolean generationLimitReached()
	{
		// Passes the stored stamp and count (0 for either when absent) together with the current
		// BUILD_STAMP to StartupDecision, which decides whether the budget is spent.
		SharedPreferences p = getSharedPreferences(GEN_TRIES_PREFS, MODE_PRIVATE);
		return StartupDecision.generationLimitReached(BUILD_STAMP,
			p.getLong(GEN_TRIES_FOR, 0), p.getInt(GEN_TRIES, 0));
	}

	private static void recordGenerationOutcome(Context ctx, boolean ok)
	{
		// Stamps the counter with this build and stores the next count that StartupDecision
		// derives from the outcome and the old values. commit writes synchronously, so the value
		// is on disk before a relaunch or process exit can follow.
		SharedPreferences p = ctx.getSharedPreferences(GEN_TRIES_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit()
			.putLong(GEN_TRIES_FOR, BUILD_STAMP);
		StartupDecision.GenOutcome outcome = ok
			? StartupDecision.GenOutcome.READY
			: StartupDecision.GenOutcome.FAILED;
		e.putInt(GEN_TRIES, StartupDecision.genTriesNext(outcome,
			BUILD_STAMP, p.getLong(GEN_TRIES_FOR, 0), p.getInt(GEN_TRIES, 0)));
		e.commit();
	}

	/** The generator can run: its executable is in the native library dir and its runtime is bundled. */
	private boolean generatorAvailable()
	{
		// Checks two things: the generator binary in the native library dir is executable, and the
		// runtime stamp asset opens. A missing asset raises IOException, which gives false.
		if (!new File(getApplicationInfo().nativeLibraryDir,
				"libdmgen_py.so").canExecute()) return false;
		try (InputStream ignored = getAssets().open(GENERATOR_ASSETS + "runtime.txt")) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Hint for what the gamepad A button does with the currently focused button. */
	private void updateGenPadHint()
	{
		// No hint view means the page has neither Share nor Retry.
		if (genPadHint == null) return;
		View f = getCurrentFocus();
		int focused = f != null && f == genShareBtn ? GenScreenKeys.SHARE
				: f != null && f == genRetryBtn ? GenScreenKeys.RETRY : GenScreenKeys.NONE;
		// GenScreenKeys picks what A would trigger from the focused button and the actions
		// present; a Retry that is still offered counts even when its button is missing.
		int target = GenScreenKeys.aTarget(focused, genShareBtn != null,
				genRetryBtn != null || genRetryOffered);
		if (target == GenScreenKeys.NONE) { genPadHint.setVisibility(View.GONE); return; }
		genPadHint.setVisibility(View.VISIBLE);
		genPadHint.setText(getString(R.string.dmAndroidGenPadHint,
			GenScreenKeys.aGlyph(padVendor),
			getString(target == GenScreenKeys.RETRY ? R.string.dmAndroidGenRetry
				: R.string.dmAndroidGenShare)));
	}

	private void showGenScreen(String title, String body, String hint,
			boolean logAvailable, boolean retryAvailable)
	{
		// Cleared first so focus checks never match buttons of the page being replaced.
		genShareBtn = null;
		genRetryBtn = null;
		genPadHint = null;
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(64, 48, 64, 48);
		box.setGravity(Gravity.CENTER_VERTICAL);
		TextView t = new TextView(this);
		t.setTextSize(24);
		t.setText(title);
		box.addView(t);
		TextView m = new TextView(this);
		m.setTextSize(18);
		m.setText(body);
		m.setPadding(0, 24, 0, 0);
		box.addView(m);
		LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		mlp.topMargin = 32;
		// When a log exists, the caller's hint is replaced by the share hint.
		if (logAvailable) {
			Button share = new Button(this);
			share.setText(R.string.dmAndroidGenShare);
			share.setAllCaps(false);
			share.setOnClickListener(v -> shareGenLog());
			box.addView(share, mlp);
			share.requestFocus();
			genShareBtn = share;
			hint = getString(R.string.dmAndroidGenShareHint);
		}
		if (retryAvailable) {
			Button retry = new Button(this);
			retry.setText(R.string.dmAndroidGenRetry);
			retry.setAllCaps(false);
			retry.setOnClickListener(v -> retryGeneration());
			box.addView(retry, mlp);
			// When both buttons exist, Retry asks for focus last, so the page opens with Retry
			// focused.
			retry.requestFocus();
			genRetryBtn = retry;
		}
		if (hint != null) {
			TextView h = new TextView(this);
			h.setTextSize(14);
			h.setText(hint);
			h.setPadding(0, 24, 0, 0);
			box.addView(h);
		}
		// The gamepad hint exists only with a button to act on, and it refreshes whenever focus
		// moves between the buttons.
		if (logAvailable || retryAvailable) {
			genPadHint = new TextView(this);
			genPadHint.setTextSize(14);
			genPadHint.setPadding(0, 12, 0, 0);
			box.addView(genPadHint);
			View.OnFocusChangeListener refreshHint = (v, hasFocus) -> updateGenPadHint();
			if (genShareBtn != null) genShareBtn.setOnFocusChangeListener(refreshHint);
			if (genRetryBtn != null) genRetryBtn.setOnFocusChangeListener(refreshHint);
		}
		setContentView(box);
		updateGenPadHint();
	}

	private void showGenFailure()
	{
		// Falls back to the generic failed title. Share appears only when a log text exists, and
		// Retry only when genRetryOffered is set.
		showGenScreen(genFailTitle != null ? genFailTitle
				: getString(R.string.dmAndroidGenFailed),
			genFailure, null, genLogText != null, genRetryOffered);
	}

	/** Zips the generation log with the step logs of this run and opens the share sheet. */
	private void shareGenLog()
	{
		// Reads the shared log once on the UI thread; null means there is nothing to share and the
		// button does nothing.
		final String log = genLogText;
		if (log == null) return;
		final File base = new File(getFilesDir(), "dmgen");
		final File out = new File(new File(getFilesDir(), "share"),
			"D2R-Mobile-Plus-gen-" +
			new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(
					new Date()) + ".zip");
		final String nativeDir = getApplicationInfo().nativeLibraryDir;
		final String appDataDir = getFilesDir().getParent();
		// Two levels above the native library dir. It is passed to scrubLog along with the app
		// data dir and package name, the same arguments generate uses.
		final String apkDir = new File(nativeDir).getParentFile().getParent();
		final String packageName = getPackageName();
		new Thread(new Runnable() { public void run() {
			try {
				// Earlier archives with the same prefix are deleted first, so share archives do
				// not pile up in the share dir.
				File[] old = out.getParentFile().listFiles(new java.io.FilenameFilter() {
					@Override public boolean accept(File dir, String name) {
						return name.startsWith("D2R-Mobile-Plus-gen-");
					}
				});
				if (old != null) for (File f : old) f.delete();
				// LinkedHashMap keeps insertion order, so gen_log.txt comes first in the zip,
				// followed by the step logs in the order stepLogs returns them.
				Map<String, byte[]> z =
					new LinkedHashMap<String, byte[]>();
				z.put("gen_log.txt", log.getBytes(
						StandardCharsets.UTF_8));
				// stepLogs chooses files by genStartMs, which is MAX_VALUE when no generator ran.
				// Each log is scrubbed and named after its parent folder plus file name to keep
				// names unique.
				for (File f : PackGenerator.stepLogs(base, genStartMs)) {
					String txt = new String(Files.readAllBytes(f.toPath()),
						StandardCharsets.UTF_8);
					txt = PackGenerator.scrubLog(txt, apkDir, appDataDir, packageName);
					z.put("logs/" + f.getParentFile().getName() + "_" + f.getName(),
						txt.getBytes(StandardCharsets.UTF_8));
				}
				PackGenerator.writeZip(out, z);
				runOnUiThread(new Runnable() { public void run() {
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("application/zip");
					i.putExtra(Intent.EXTRA_STREAM,
						DiagProvider.uriFor(DmActivity.this, out));
					i.putExtra(Intent.EXTRA_SUBJECT, out.getName());
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Set before the chooser opens. onResume, which runs when the chooser closes,
					// then keeps the failure page instead of clearing it for a retry.
					genShareOpen = true;
					try {
						startActivity(Intent.createChooser(i,
							getString(R.string.dmAndroidGenShare)));
					} catch (Exception e) {
						genShareOpen = false;
						Log.w("dm", "share gen: " + e);
					}
				} });
			} catch (IOException e) {
				Log.w("dm", "share gen: " + e);
			}
		} }, "dm-gen-share").start();
	}

	/** Device and storage report for the generation log. */
	static String envReport(Context ctx, File dataDir, File extDir, String product)
	{
		// Builds the environment block of the generation log: app build, device, Android release
		// and API level, SoC and graphics driver properties, ABIs, memory, free space and pack
		// product. The memory line is left out if the query throws.
		StringBuilder s = new StringBuilder();
		s.append("App：1.1.8 · 995f14f")
		 .append("（版本 1.1.8，构建号 1794853591）")
		 .append('\n');
		s.append("机型：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
		s.append("安卓：").append(Build.VERSION.RELEASE)
		 .append("（API ").append(Build.VERSION.SDK_INT).append("）").append('\n');
		s.append("SoC：").append(Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL)
		 .append("；平台 ").append(prop("ro.board.platform"))
		 .append("；GPU 驱动 vulkan=").append(prop("ro.hardware.vulkan"))
		 .append(" egl=").append(prop("ro.hardware.egl")).append('\n');
		s.append("ABI：").append(String.join(", ", Build.SUPPORTED_ABIS)).append('\n');
		try {
			ActivityManager am =
				(ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi =
				new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// Memory in binary GB, for example 8589934592 total bytes prints as 8.0.
			s.append(String.format(Locale.ROOT, "内存：共 %.1f GB，可用 %.1f GB\n",
				mi.totalMem / 1073741824.0, mi.availMem / 1073741824.0));
		} catch (RuntimeException ignored) { }
		s.append(String.format(Locale.ROOT,
			"剩余空间：内部存储 %.1f GB，共享存储 %.1f GB\n",
			freeGb(dataDir), freeGb(extDir)));
		// Product reported by the failed run, or the expected product string when unknown.
		s.append("产物代号：").append(product != null ? product : "3.3.94012-r47")
		 .append('\n');
		return s.toString();
	}

	/** Free space in GB, or -1 when the path cannot be queried. */
	private static double freeGb(File dir)
	{
		try {
			// Binary GB from the file system holding dir; for example 2147483648 available bytes
			// gives 2.0.
			return new StatFs(dir.getPath()).getAvailableBytes() / 1073741824.0;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** A system property via getprop; "?" when unset or unreadable. */
	private static String prop(String name)
	{
		// Runs getprop and reads its first output line. Empty output after trimming, an I/O error
		// or an interrupt all give "?".
		try {
			Process p = new ProcessBuilder("getprop", name)
				.redirectErrorStream(true).start();
			try (BufferedReader r = new BufferedReader(
					new InputStreamReader(p.getInputStream(),
						StandardCharsets.UTF_8))) {
				String line = r.readLine();
				p.waitFor();
				return line == null || line.trim().isEmpty() ? "?" : line.trim();
			}
		} catch (IOException | InterruptedException e) {
			return "?";
		}
	}

	/** Stage names for the failure text of a failed step. */
	private static String stepLabelFor(Context context, PackGenerator.Step step)
	{
		int textRes;
		switch (step) {
		case PATCH:
			textRes = R.string.dmAndroidGenStepPatch;
			break;
		case ASSETS:
			textRes = R.string.dmAndroidGenStepAssets;
			break;
		case OVERLAY:
			textRes = R.string.dmAndroidGenStepOverlay;
			break;
		case PACKS:
			textRes = R.string.dmAndroidGenStepPacks;
			break;
		case SHADERS:
			textRes = R.string.dmAndroidGenStepShaders;
			break;
		case FINISH:
			textRes = R.string.dmAndroidGenStepFinish;
			break;
		// Any step without its own case maps to the prepare label.
		default:
			textRes = R.string.dmAndroidGenStepPrepare;
			break;
		}
		return context.getString(textRes);
	}

	/** Failure page without running the generator: the attempt budget for this build is used up. */
	private void failGenerationLimit(File base)
	{
		// Prefer base/data; fall back to a data directory two levels up.
		File data = new File(base, "data");
		// base/data is chosen when it exists or when the sibling does not; only with base/data
		// missing and the sibling present is the sibling used.
		File siblingData = new File(base.getParentFile().getParentFile(), "data");
		File gameData = data.isDirectory() || !siblingData.isDirectory() ? data : siblingData;
		String title = getString(R.string.dmAndroidGenFailed);
		// The log note below spells out GEN_TRIES_MAX as 2. Keep them in step with each other.
		String msg = getString(R.string.dmAndroidGenLimit, StartupDecision.GEN_TRIES_MAX);
		PackGenerator.State st = genState;
		// The reset drops the previous run's summary; genStartMs is set to MAX_VALUE because no
		// generator run started.
		st.reset();
		st.summary.add(msg);
		genStartMs = Long.MAX_VALUE;
		String nativeDir = getApplicationInfo().nativeLibraryDir;
		String log = PackGenerator.genLog(title, msg, st.summary,
			envReport(this, getFilesDir(), base, null),
			PackGenerator.listInputs(new File(base, "ExeFS"), gameData),
			"（没有开始生成：同一版本已连续生成失败 2 次）\n");
		log = PackGenerator.scrubLog(log,
			new File(nativeDir).getParentFile().getParent(),
			getFilesDir().getParent(), getPackageName());
		// A failed write is ignored; the page still offers Share, because genLogText holds the
		// text in memory.
		try (OutputStream os = new FileOutputStream(PackGenerator.genLogFile(base))) {
			os.write(log.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
		}
		// Kept in static fields so Retry and the failure page survive recreation.
		genRetryBase = base;
		genRetryOffered = true;
		genFailTitle = title;
		genFailure = msg;
		genLogText = log;
		showGenFailure();
	}

	/** Retry counts as one attempt and reruns generation from the same input directory. */
	private void retryGeneration()
	{
		// Records a RETRY outcome before clearing the failure, so generate gets past its
		// genFailure check, and its budget check then reads the count just written.
		File base = genRetryBase;
		if (base == null) return;
		SharedPreferences p = getSharedPreferences(GEN_TRIES_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit()
			.putLong(GEN_TRIES_FOR, BUILD_STAMP);
		e.putInt(GEN_TRIES, StartupDecision.genTriesNext(
			StartupDecision.GenOutcome.RETRY, BUILD_STAMP,
			p.getLong(GEN_TRIES_FOR, 0), p.getInt(GEN_TRIES, 0)));
		e.commit();
		genRetryOffered = false;
		genFailure = null;
		genFailTitle = null;
		genLogText = null;
		generate(base, new File(getFilesDir(), "dm"));
	}

	/** Failure found before the generator starts; still writes gen.log so it can be shared. */
	private void failEarly(File base, File dataDir, String title, String body, String summary)
	{
		// Same log-writing path as failGenerationLimit but without Retry; the summary holds the
		// single line given by the caller about missing files or space.
		PackGenerator.State st = genState;
		st.reset();
		st.summary.add(summary);
		genStartMs = Long.MAX_VALUE;
		String nativeDir = getApplicationInfo().nativeLibraryDir;
		String txt = PackGenerator.genLog(title, body, st.summary,
			envReport(this, getFilesDir(), base, null),
			PackGenerator.listInputs(new File(base, "ExeFS"), dataDir),
			"（没有开始生成）\n");
		txt = PackGenerator.scrubLog(txt,
			new File(nativeDir).getParentFile().getParent(),
			getFilesDir().getParent(),
			getPackageName());
		try (OutputStream os = new FileOutputStream(PackGenerator.genLogFile(base))) {
			os.write(txt.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
		}
		genFailTitle = title;
		genFailure = body;
		genLogText = txt;
		showGenFailure();
	}

	/** Generates the pack from the game files in base into dir, or re-attaches to a running generation. */
	private void generate(File base, File dir)
	{
		// Removes any pending poll so at most one genPoll chain runs after this call.
		genHandler.removeCallbacks(genPoll);
		genRetryBase = base;
		// An uncleared failure keeps its page; onResume clears it, except right after sharing, so
		// the next visit tries again.
		if (genFailure != null) {
			showGenFailure();
			return;
		}
		// No generator: the failure page has no log, so it shows no Share button.
		if (!generatorAvailable()) {
			genFailTitle = getString(R.string.dmAndroidGenFailed);
			genFailure = getString(R.string.dmAndroidGenNoGenerator);
			genLogText = null;
			showGenFailure();
			return;
		}
		// A generation already running in this process is never refused by the attempt budget.
		if (!generating && generationLimitReached()) {
			failGenerationLimit(base);
			return;
		}
		genRetryOffered = false;
		// Do not rebind a live load page while a generation is running.
		if (!generating || loadPage == null || !loadPage.isAttachedToWindow())
			showLoadPage();
		// Re-attach case: only the poll is restarted, since the worker already owns the run.
		if (generating) {
			genHandler.post(genPoll);
			return;
		}
		File gameData = PackGenerator.gameData(base);
		List<String> missing = PackGenerator.missingInputs(base);
		if (gameData != new File(base, "data")
				&& new File(gameData, "build_manifest.psv").isFile())
			missing.remove("data/build_manifest.psv");
		// Missing inputs end on a failure page with a written log before any storage or worker is
		// touched.
		if (!missing.isEmpty()) {
			failEarly(base, gameData,
				getString(R.string.dmAndroidGenFailFiles),
				getString(R.string.dmAndroidGenNeedFiles,
					String.join(", ", missing)),
				"缺 " + String.join("、", missing));
			return;
		}
		// Budget of 3 GiB, that is 3 << 30 = 3221225472 bytes, of internal storage.
		final long BUDGET = 3L << 30;
		File gen = new File(getFilesDir(), "dmgen");
		long free = new StatFs(getFilesDir().getPath()).getAvailableBytes()
			// The leftover "root" tree of an earlier run is deleted again, so it counts as free.
			+ treeBytes(new File(gen, "root"));
		// Leftovers count as free: for example 2.5 GiB free plus a 0.8 GiB root tree gives 3.3 GiB
		// and passes, while 2.5 GiB with no leftover fails.
		if (free < BUDGET) {
			failEarly(base, gameData,
				getString(R.string.dmAndroidGenFailSpace),
				getString(R.string.dmAndroidGenNoSpace,
					Formatter.formatShortFileSize(this, free)),
				String.format(Locale.ROOT,
					"剩余空间 %s，生成需要约 %d GB（缓存 + 中间产物 + 成品）",
					Formatter.formatShortFileSize(this, free),
					BUDGET >> 30));
			return;
		}
		// From here the run is committed. generating is set on the UI thread before the worker
		// starts, so a startHost that comes back in re-attaches instead of starting a second run.
		generating = true;
		genState.reset();
		genLogText = null;
		genFailTitle = null;
		// Backdated by two seconds; shareGenLog hands this time to stepLogs when choosing this
		// run's step logs.
		genStartMs = System.currentTimeMillis() - 2000;
		LoadPageView.title(null);
		LoadPageView.begin(GEN_STAGES, PackGenerator.LOAD_WEIGHTS_MS);
		genHandler.post(genPoll);
		applyGenService(getApplicationContext(), GenServicePolicy.Event.STARTED);
		String nativeDir = getApplicationInfo().nativeLibraryDir;
		String appDataDir = getFilesDir().getParent();
		String apkDir = new File(nativeDir).getParentFile().getParent();
		String packageName = getPackageName();
		AssetManager am = getAssets();
		Context appCtx = getApplicationContext();
		// One job per available processor, never fewer than one.
		final int jobs = Math.max(1, Runtime.getRuntime().availableProcessors());
		// The worker builds the generator tree under dmgen, runs the generator, installs its
		// output on success, then publishes failure state and finally clears generating for
		// genPoll.
		new Thread(() -> {
			Deque<String> tail = PackGenerator.newTail();
			File logFile = new File(gen, "gen.log");
			String failTitle = null, failure = null;
			boolean interrupted = false;
			try {
				// Runtime and scripts are unpacked again only when their stamp assets change; the
				// query files and fonts are copied fresh on every run.
				unpackIfChanged(am, GENERATOR_ASSETS + "runtime.zip",
					GENERATOR_ASSETS + "runtime.txt", new File(gen, "rt"));
				unpackIfChanged(am, GENERATOR_ASSETS + "src.zip",
					GENERATOR_ASSETS + "src.sha256", new File(gen, "src"));
				File qdir = new File(gen, "queries");
				PackGenerator.deleteTree(qdir);
				qdir.mkdirs();
				for (String n : am.list(GENERATOR_ASSETS + "queries")) {
					try (InputStream in = am.open(GENERATOR_ASSETS + "queries/" + n)) {
						Files.copy(in, new File(qdir, n).toPath());
					}
				}
				File fdir = new File(gen, "font");
				PackGenerator.deleteTree(fdir);
				String[] fonts = am.list(GENERATOR_ASSETS + "font");
				if (fonts != null && fonts.length > 0) {
					fdir.mkdirs();
					for (String n : fonts) {
						try (InputStream in = am.open(GENERATOR_ASSETS + "font/" + n)) {
							Files.copy(in, new File(fdir, n).toPath());
						}
					}
				}

				// The generator reads the game through a symlinked ExeFS / RomFS/data view.
				File game = new File(gen, "game");
				// The game view is rebuilt on each run: ExeFS is a symlink to base, and the data
				// folder gets per-entry links from linkData.
				PackGenerator.deleteTree(game);
				new File(game, "RomFS").mkdirs();
				Os.symlink(new File(base, "ExeFS").getPath(),
					new File(game, "ExeFS").getPath());
				linkData(gameData, new File(game, "RomFS/data"));
				File out = new File(gen, "out");
				PackGenerator.deleteTree(out);

				List<String> cmd = PackGenerator.command(new File(nativeDir), gen, game, out);
				Map<String, String> env = PackGenerator.environment(new File(nativeDir), gen, jobs);
				File src = new File(gen, "src");
				PackGenerator.State st = genState;
				// Blocks until the generator exits; meanwhile it updates st for genPoll and keeps
				// the last output lines in tail.
				int code = PackGenerator.run(cmd, env, src, logFile, st, tail);
				// Classification sees the exit code, a copy of the tail and the failure kind the
				// run recorded in st.
				PackGenerator.Failure kind = PackGenerator.classify(code, new ArrayList<>(tail), st.failKind);
				if (kind == PackGenerator.Failure.NONE) {
					// On success the android output is installed into the pack dir, then the
					// intermediate root, out and game trees are deleted.
					PackGenerator.install(new File(out, "android"), dir);
					for (String t : new String[] { "root", "out", "game" })
						PackGenerator.deleteTree(new File(gen, t));
					failure = null;
					failTitle = null;
				} else {
					String[] text = failureText(appCtx, kind, code, new ArrayList<>(tail), gen);
					failTitle = text[0];
					failure = text[1];
				}
				interrupted = false;
			} catch (InterruptedException e) {
				String msg = e.getMessage() == null ? e.toString() : e.getMessage();
				failTitle = appCtx.getString(R.string.dmAndroidGenFailed);
				failure = appCtx.getString(R.string.dmAndroidGenInterrupted, msg);
				tail.addLast("[java] " + e);
				interrupted = true;
			} catch (IOException | ErrnoException | RuntimeException e) {
				String msg = e.getMessage() == null ? e.toString() : e.getMessage();
				boolean space = msg.contains("No space left") || msg.contains("ENOSPC");
				failTitle = appCtx.getString(space
					? R.string.dmAndroidGenFailSpace
					: R.string.dmAndroidGenFailed);
				failure = space
					? appCtx.getString(R.string.dmAndroidGenNoSpace,
						Formatter.formatShortFileSize(appCtx,
							new StatFs(gen.getPath()).getAvailableBytes()))
					: appCtx.getString(R.string.dmAndroidGenInterrupted, msg);
				tail.addLast("[java] " + e);
				interrupted = false;
			}
			// A failed run gets a log: gen.log, or a note that it is missing or unreadable, plus
			// the Java exception lines from tail, wrapped with summary, environment and input
			// listing. The scrubbed text is kept in genLogText and written beside the game files.
			if (failure != null) {
				String log;
				try {
					log = logFile.isFile()
							? new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8)
							: "（生成脚本没有输出）\n";
				} catch (IOException e) {
					log = "（读不到 gen.log：" + e + "）\n";
				}
				// Java-side exceptions recorded in the tail are not part of gen.log.
				for (String s : tail)
					if (s.startsWith("[java] ")) log += s + "\n";
				PackGenerator.State st = genState;
				String text = genLogText = PackGenerator.scrubLog(PackGenerator.genLog(failTitle,
					failure, st.summary,
					envReport(appCtx, getFilesDirStatic(appCtx), base, st.product),
					PackGenerator.listInputs(new File(base, "ExeFS"), gameData),
					log), apkDir, appDataDir, packageName);
				try (OutputStream os = new FileOutputStream(PackGenerator.genLogFile(base))) {
					os.write(text.getBytes(StandardCharsets.UTF_8));
				} catch (IOException e) {
				}
			}
			// Published before generating drops. genPoll checks genFailure before generating, so
			// it never sees a finished run without its final failure state.
			genFailTitle = failTitle;
			genFailure = failure;
			// Counts as success only when the installed pack also passes
			// StartupDecision.contentReady for the expected product.
			recordGenerationOutcome(appCtx, failure == null
				&& StartupDecision.contentReady(dir, "3.3.94012-r47"));
			generating = false;
			// An interrupt maps to CANCELLED, any other failure to FAILED, and success to
			// FINISHED.
			applyGenService(appCtx, interrupted
					? GenServicePolicy.Event.CANCELLED
					: failure == null
						? GenServicePolicy.Event.FINISHED
						: GenServicePolicy.Event.FAILED);
		}, "dm-generate").start();
	}

	/**
	 * Symlinks every entry of from into to. build.config is linked as
	 * .build.config unless from already has a .build.config.
	 */
	private static void linkData(File from, File to) throws IOException, ErrnoException
	{
		// A failed mkdirs is accepted when the folder already exists; otherwise linking stops with
		// an IOException.
		if (!to.mkdirs() && !to.isDirectory()) throw new IOException("mkdir " + to);
		String[] names = from.list();
		// A source folder that cannot be listed leaves the target empty without an error.
		if (names == null) return;
		boolean hasDotConfig = new File(from, ".build.config").isFile();
		for (String n : names)
			Os.symlink(new File(from, n).getPath(), new File(to,
				!hasDotConfig && n.equals("build.config") ? ".build.config" : n).getPath());
	}

	private static File getFilesDirStatic(Context context)
	{
		return context.getFilesDir();
	}

	/** Title and body of the failure page for a classified generator failure. */
	private static String[] failureText(Context context, PackGenerator.Failure failure, int code,
			List<String> tail, File gen)
	{
		// Collects summary lines from the file check that report a problem, excluding those marked
		// as harmless, with the check prefix removed; they form the first lines of the BAD_FILES
		// and VERSION bodies.
		StringBuilder fileProblems = new StringBuilder();
		PackGenerator.State st = genState;
		// Iterates under the list's own lock.
		synchronized (st.summary) {
			for (String s : st.summary)
				if ((s.startsWith("游戏文件核对：") && !s.contains("都在")
						|| s.contains("内容不对")) && !s.contains("不影响"))
					fileProblems.append(s.replace("游戏文件核对：", "")).append('\n');
		}
		switch (failure) {
		case NEED_FILES:
			// Missing-file details come from the tail of the generator output, not from the
			// summary.
			return new String[] { context.getString(R.string.dmAndroidGenFailFiles),
				context.getString(R.string.dmAndroidGenNeedFiles, PackGenerator.missingDetail(tail)) };
		case BAD_FILES:
			return new String[] { context.getString(R.string.dmAndroidGenFailFiles),
				fileProblems + context.getString(R.string.dmAndroidGenFailFilesNext) };
		case VERSION:
			return new String[] { context.getString(R.string.dmAndroidGenFailVersion),
				fileProblems + context.getString(R.string.dmAndroidGenFailVersionNext) };
		case NO_SPACE:
			return new String[] { context.getString(R.string.dmAndroidGenFailSpace),
				context.getString(R.string.dmAndroidGenNoSpace,
					Formatter.formatShortFileSize(context, new StatFs(gen.getPath()).getAvailableBytes())) };
		case STEP_FAILED:
			return new String[] { context.getString(R.string.dmAndroidGenFailInternal),
				context.getString(R.string.dmAndroidGenFailInternalNext,
					stepLabelFor(context, genState.step)) };
		default:
			// An unclassified failure shows the raw exit code, for example "exit 137".
			return new String[] { context.getString(R.string.dmAndroidGenFailed),
				context.getString(R.string.dmAndroidGenInterrupted, "exit " + code) };
		}
	}

	/** Size of a tree in bytes; symlinks count as 0. */
	private static long treeBytes(File f)
	{
		// Symlinks are not followed, which keeps linked game files out of the total; a missing
		// path gives File.length's 0.
		if (Files.isSymbolicLink(f.toPath())) return 0;
		if (!f.isDirectory()) return f.length();
		long sum = 0;
		File[] kids = f.listFiles();
		if (kids != null) for (File k : kids) sum += treeBytes(k);
		return sum;
	}

	/** Unzips an asset into dir when the stamp asset differs from dir/.stamp. */
	private static void unpackIfChanged(AssetManager am, String zipAsset, String stampAsset, File dir)
			throws IOException
	{
		// Reads the whole stamp asset and compares it with dir/.stamp; on a match nothing is
		// unpacked.
		String stamp;
		try (InputStream in = am.open(stampAsset)) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
			stamp = b.toString(StandardCharsets.UTF_8.name());
		}
		if (stamp.equals(readText(new File(dir, ".stamp")))) return;
		// Unzips into a sibling .part folder, writes the stamp last, then deletes dir and renames
		// .part into place, so an interrupted unzip leaves no stamp and is redone next time.
		File part = new File(dir.getPath() + ".part");
		PackGenerator.deleteTree(part);
		part.mkdirs();
		try (InputStream in = am.open(zipAsset)) {
			PackGenerator.unzip(in, part);
		}
		Files.write(new File(part, ".stamp").toPath(), stamp.getBytes(StandardCharsets.UTF_8));
		PackGenerator.deleteTree(dir);
		if (!part.renameTo(dir)) throw new IOException("rename " + dir.getName());
	}

	/** Copies a generated pack into dm via import.part, then swaps each item in. */
	private static void importPack(File src, File dm, Progress progress) throws IOException
	{
		// Every required item must exist in src before anything is touched.
		for (String s : IMPORT_ITEMS)
			if (!new File(src, s).exists()) throw new IOException("missing " + s);
		List<String> items = PackGenerator.itemsIn(src);
		// Everything is first copied into import.part; items in dm are replaced only after the
		// whole copy has succeeded.
		File part = new File(dm, "import.part");
		deleteTree(part);
		long sum = 0;
		for (String s : items) sum += ImportCopy.treeSize(new File(src, s));
		byte[] buf = new byte[1 << 20];
		// done[0] counts bytes copied and done[1] the bytes at the last report; they are arrays so
		// the anonymous listener can change them.
		final long[] done = { 0, 0 };
		final long total = sum;
		ImportCopy.Listener listener = new ImportCopy.Listener() {
			@Override public void bytes(long n) {
				done[0] += n;
				// Report every 4 MiB and at the end.
				if (done[0] - done[1] < (4L << 20) && done[0] != total) return;
				// With 1 MiB chunks and a 10 MiB total, reports go out at 4, 8 and exactly 10 MiB.
				done[1] = done[0];
				progress.bytes(done[0], total);
			}

			@Override public void rejected(File file, String why) {
				Log.w("dm", "导入：拒绝复制 " + file.getName() + "（" + why + "）");
			}
		};
		for (String s : items)
			ImportCopy.copyTree(new File(src, s), new File(part, s), buf, listener);
		// PackGenerator deals with optional items absent from this pack before the swap starts.
		PackGenerator.dropStaleOptional(items, dm);
		for (String s : items) {
			File from = new File(part, s);
			File to = new File(dm, s);
			// Each item is deleted in dm, then import.part's copy is renamed in; a failed rename
			// throws and stops the remaining swaps.
			deleteTree(to);
			if (!from.renameTo(to)) throw new IOException("rename " + s);
		}
		deleteTree(part);
	}

	private static void deleteTree(File f) throws IOException
	{
		// Deletes children first and throws on the first entry that cannot be removed; a missing
		// path is a no-op.
		File[] kids = f.isDirectory() ? f.listFiles() : null;
		if (kids != null) for (File k : kids) deleteTree(k);
		if (f.exists() && !f.delete()) throw new IOException("delete " + f.getName());
	}

	/** Runs through every load page stage for a visual check, then finishes. */
	private void loadPageDemoBody()
	{
		// Sleeps between steps, so it must run off the UI thread: stages 0 to 3 in 21 steps each,
		// a shader count sweep in stage 4, stage 5 in 11 steps, then finish and close.
		try {
			for (int stage = 0; stage < 4; stage++)
				for (int step = 0; step <= 20; step++) {
					LoadPageView.set(stage, step / 20.0, 0, 0, 0, 0);
					Thread.sleep(150);
				}
			// The stride makes the shader sweep last about the requested seconds at ten updates a
			// second: 30 s gives 6931 / 300 = 23 files a step, and anything under 5 s is raised to
			// 5.
			int stride = Math.max(1, PackGenerator.SHADER_TOTAL
				/ (Math.max(5, getIntent().getIntExtra("dmLoadPageDemoSec", 30)) * 10));
			for (int n = 0; n <= PackGenerator.SHADER_TOTAL; n += stride) {
				LoadPageView.set(4, n / (double) PackGenerator.SHADER_TOTAL, n,
					PackGenerator.SHADER_TOTAL, 0, 0);
				Thread.sleep(100);
			}
			for (int step = 0; step <= 10; step++) {
				LoadPageView.set(5, step / 10.0, 0, 0, 0, 0);
				Thread.sleep(200);
			}
			LoadPageView.finish();
			Thread.sleep(3000);
		} catch (InterruptedException e) { }
		runOnUiThread(this::finish);
	}

	private void showLoadPage()
	{
		// Leaves prompt mode, so A no longer opens settings; the community fetch starts with the
		// first load page of the process.
		prompting = false;
		loadPage = new LoadPageView(this);
		setContentView(loadPage);
		startCommunityFetch();
	}

	/** Starts the community fetch early unless the installed pack already matches this build. */
	private void prefetchCommunity()
	{
		// Starts early only before the host is loaded and when the installed pack info does not
		// name the expected product.
		if (!communityStarted && !libraryLoaded && !started
				&& !"3.3.94012-r47".equals(packProduct(readText(
					new File(getFilesDir(), "dm/pack_info.txt")))))
			startCommunityFetch();
	}

	private static final String GENERATOR_ASSETS = "dmgen/";

	/** Fetches the community manifest once per process for the load page. */
	private void startCommunityFetch()
	{
		if (communityStarted) return;
		communityStarted = true;

		// Candidate manifest URLs, parsed by CommunityFetch from a space-separated list.
		List<String> candidates = CommunityFetch.urls(
			"https://mirror-a.example/d2r/v1/latest.json https://mirror-b.example/d2r/v1/latest.json");
		File cache = new File(getFilesDir(),
			"community_manifest.json");
		// The fetch runs on its own thread. Results go to LoadPageView and communityLast; an
		// interrupt or runtime error only logs, and no community info is shown.
		new Thread(() -> {
			try {
				new CommunityFetch(candidates, cache,
					CommunityFetch.urlConnection(
						"D2RMobilePlus-Android/1.1.8"),
					LoadPageView::manifest,
					m -> {
						Log.i("dm", m);
						communityLast = m;
					},
					d -> { Thread.sleep(d); }).run(
					(code, used, total, shown, msg) ->
						LoadPageView.community(code, used, total, shown));
			} catch (InterruptedException | RuntimeException e) {
				Log.w("dm", "社区信息：拉取线程出错，不显示：" + e);
			}
		}, "dm-community").start();
	}

	/**
	 * Central entry point, called again from onResume, surfaceChanged, worker completions and
	 * genPoll. Each call passes the same gates in order: boot failure, file access, zip
	 * extraction, pack import or generation, library load, overlay, and finally boot once the
	 * surface has a size. A gate that is not ready shows its page and returns, and a later call
	 * goes on from the state reached by then.
	 */
	private void startHost()
	{
		// A boot failure reported by native code stays set until the process restarts, so every
		// later call shows its page again.
		if (bootFailure != 0) {
			showBootFailure();
			return;
		}
		if (loadPageDemoRun()) return;
		if (!started && !importing && resumed) prefetchCommunity();
		if (!started && !importing && resumed && ensureFileAccess()) {
			File downloads = Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DOWNLOADS);
			File base = PackGenerator.gameBase(downloads);
			// Once the library is loaded, the extraction and pack steps are skipped.
			if (!libraryLoaded && !ensureZipUnpacked(downloads, base)) return;
			if (!libraryLoaded && !ensureImported(new File(base, "android"))) return;
			// A setup page replaced the content; the game frame is put back.
			if (gameFrame.getParent() == null) setContentView(gameFrame);

			// DM_DERIVED must be set before the library is loaded.
			if (!libraryLoaded) {
				File ext = getExternalFilesDir(null);
				File derived = new File(getFilesDir(), "dm");
				// Internal dm is used when its patched binary is readable or there is no external
				// dir; otherwise the external dm folder is used. The same choice is made again
				// before boot for exit_reasons.txt.
				File host = new File(derived, "out/main.patched.bin").canRead()
					|| ext == null ? derived : new File(ext, "dm");
				try {
					// A failed setenv ends on the storage error page before the library loads.
					Os.setenv("DM_DERIVED",
						new File(host, "derived.tsv").getAbsolutePath(), true);
				} catch (ErrnoException e) {
					showStartError(getString(R.string.dmAndroidStorage));
					return;
				}
				try {
					System.loadLibrary("dm");
					libraryLoaded = true;
				} catch (UnsatisfiedLinkError e) {
					showStartError(getString(R.string.dmAndroidLibrary));
					return;
				}
			}
			// The overlay is created once and stays in gameFrame across later startHost calls.
			if (touchOverlay == null) {
				int[] keyIds = { R.string.dmAndroidAttack,
						R.string.dmAndroidSkill1, R.string.dmAndroidSkill2,
						R.string.dmAndroidSkill3, R.string.dmAndroidSkill4,
						R.string.dmAndroidPortal, R.string.dmAndroidPotion1,
						R.string.dmAndroidPotion2, R.string.dmAndroidPotion3,
						R.string.dmAndroidPotion4, R.string.dmAndroidMenu,
						R.string.dmAndroidMap, R.string.dmAndroidMove,
						R.string.dmAndroidSwap, R.string.dmAndroidDifficulty };
				int[] menuIds = { R.string.dmConfirm, R.string.dmAndroidBack,
						R.string.dmAndroidAction, R.string.dmAndroidBind,
						R.string.dmAndroidNext };
				String[] keyLabels = new String[keyIds.length];
				String[] menuLabels = new String[menuIds.length];
				for (int k = 0; k < keyIds.length; k++) keyLabels[k] = getString(keyIds[k]);
				for (int k = 0; k < menuIds.length; k++) menuLabels[k] = getString(menuIds[k]);
				touchOverlay = new TouchOverlay(this, keyLabels, menuLabels);
				// The overlay keeps its controls clear of cutouts and the gesture area.
				touchOverlay.setOnApplyWindowInsetsListener((ov, insets) -> {
					// Cutout rectangles and the bottom of the mandatory gesture inset go to
					// setCutouts; the left, right and bottom cutout insets go to setSafeInsets.
					Insets safe = insets.getInsets(WindowInsets.Type.displayCutout());
					DisplayCutout cutout = insets.getDisplayCutout();
					touchOverlay.setCutouts(cutout != null
							? cutout.getBoundingRects()
							: Collections.<android.graphics.Rect>emptyList(),
						insets.getInsets(WindowInsets.Type.mandatorySystemGestures()).bottom);
					touchOverlay.setSafeInsets(safe.left, safe.right, safe.bottom);
					return insets;
				});
				gameFrame.addView(touchOverlay, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				touchOverlay.requestApplyInsets();
			}
			// Boot waits for a valid surface with a nonzero size; surfaceChanged calls startHost
			// again when one arrives.
			if (view.getHolder().getSurface().isValid()
					&& view.getWidth() > 0 && view.getHeight() > 0) {
				File externalDir = getExternalFilesDir(null);
				if (externalDir == null) { showStartError(getString(R.string.dmAndroidStorage)); return; }
				nativeSurface(view.getHolder().getSurface(), view.getWidth(),
					view.getHeight());
				updateRefresh();
				String gameDataDir = PackGenerator.gameData(base).getAbsolutePath();
				File extBoot = getExternalFilesDir(null);
				File derivedBoot = new File(getFilesDir(), "dm");
				File bootHost = new File(derivedBoot, "out/main.patched.bin").canRead()
					|| extBoot == null ? derivedBoot : new File(extBoot, "dm");
				writeExitReasons(bootHost);
				try {
					// The load page's last line and the community status reach the host as
					// environment variables; failures to set them are ignored.
					String lastLine = LoadPageView.lastLine();
					if (lastLine != null && !lastLine.isEmpty())
						Os.setenv("DM_LOADPAGE_LAST", lastLine, true);
				} catch (ErrnoException | UnsatisfiedLinkError e) { }
				try {
					if (!communityLast.isEmpty())
						Os.setenv("DM_COMMUNITY_LAST", communityLast, true);
				} catch (ErrnoException e) { }
				// Leftover save import copies from an earlier process.
				saveDeleteTree(new File(new File(getFilesDir(), "temp"),
					"save_import_tree"));
				saveDeleteTree(new File(new File(getFilesDir(), "temp"), "save_pick"));
				new File(new File(getFilesDir(), "temp"),
					"save_import_pick.zip").delete();
				// Without all-files access, the host gets an empty Downloads path.
				nativeSaveInit(
					Environment.isExternalStorageManager()
						? downloads.getAbsolutePath() : "",
					"995f14f5d0e9063265d038264d1272eade3eb2c9", String.valueOf(BUILD_STAMP));
				nativeThirdPartyNotices(hasThirdPartyNotices());
				TelemetryBridge.init(this);
				CrashReportBridge.init(this);
				// Until started is set, every later startHost reaches this call again, so after an
				// error page a later resume or surface change retries the boot.
				int rc = nativeStart(getFilesDir().getAbsolutePath(),
					externalDir.getAbsolutePath(), gameDataDir,
					Locale.getDefault().toLanguageTag(),
					"1.1.8 · 995f14f");
				if (rc < 0) {
					// -9/-10: the installed pack does not fit this build; mark it stale and relaunch.
					if ((rc == -9 || rc == -10) && regenerateAfterUpdate()) return;
					if (rc == -2 || rc == -5) {
						showStartError(getString(rc == -2
							? R.string.dmAndroidMissingData
							: R.string.dmAndroidMissingConfig));
						return;
					}
					// For example, a first -3 for this build restarts the process; a second -3, or
					// any code contentMissing does not accept, shows the start-failed page with
					// the code.
					if (!contentMissing(rc) || generating || !relaunchForMissingContent()) {
						showStartError(getString(
							R.string.dmAndroidStartFailed, rc));
						return;
					}
				} else {
					// Success also records a good generation outcome, enables touch input, gives
					// the host full focus and starts the display mode poll.
					started = true;
					recordGenerationOutcome(this, true);
					touchOverlay.setInputEnabled(true);
					nativeFocus(3);
					modeHandler.removeCallbacks(modePoll);
					modeHandler.post(modePoll);
				}
			}
		}
	}

	/**
	 * The installed pack does not match this app build: mark pack_info.txt stale
	 * and relaunch so the next start regenerates. Done once per build.
	 */
	private boolean regenerateAfterUpdate()
	{
		// Returns false, so startHost goes on, when pack info cannot be read, no generator is
		// bundled, or this build has already tried.
		File info = new File(getFilesDir(), "dm/pack_info.txt");
		String packInfo = readText(info);
		SharedPreferences prefs = getSharedPreferences(
			REGEN_PREFS, MODE_PRIVATE);
		long tried = prefs.getLong(REGEN_FOR_KEY, 0);

		if (packInfo == null || !generatorAvailable()
				|| tried == BUILD_STAMP) return false;
		try {
			Files.write(info.toPath(), PackGenerator.markStale(packInfo)
				.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Log.w("dm", "触屏资源与这版不配套，标记过期失败：" + e);
			return false;
		}
		// The marker is committed before relaunching, so the restarted process does not try again
		// for this build.
		prefs.edit().putLong(REGEN_FOR_KEY, BUILD_STAMP).commit();
		Log.i("dm", "触屏资源与这版 App 不配套（App 升级过）：已标记过期，重启后自动重新生成");

		relaunchClean();
		return true;
	}

	/** No usable game content at start: relaunch into a clean process, once per build. */
	private boolean relaunchForMissingContent()
	{
		SharedPreferences prefs = getSharedPreferences(
			REGEN_PREFS, MODE_PRIVATE);
		long tried = prefs.getLong(CONTENT_REGEN_FOR_KEY, 0);

		// A build that already used its relaunch returns false, which leads startHost to the
		// start-failed page.
		if (tried == BUILD_STAMP) return false;
		prefs.edit().putLong(CONTENT_REGEN_FOR_KEY, BUILD_STAMP).commit();
		Log.i("dm", "启动时没有可用游戏内容：换一个干净进程，"
			+ "下次启动前在加载页重做");
		relaunchClean();
		return true;
	}

	/** Restarts the app in a fresh process. */
	private void relaunchClean()
	{
		// Starts the launcher activity in a fresh task, closes this task's activities and exits
		// the process, so native state and all static fields start over. Without a launch intent
		// the process still exits.
		Intent i = getPackageManager()
			.getLaunchIntentForPackage(getPackageName());
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
		}
		finishAffinity();
		Runtime.getRuntime().exit(0);
	}

	private void showStartError(String text)
	{
		// The boot failure buttons are gone with the replaced view.
		bootRestoreBtn = null;
		bootShareBtn = null;
		bootPadHint = null;
		// Plain text page; nothing retries until the next startHost call.
		TextView v = new TextView(this);
		v.setText(text);
		v.setTextSize(20);
		v.setPadding(64, 64, 64, 64);
		setContentView(v);
	}

	/** Called by the native host when booting fails. */
	private static void showNativeFailure(int code)
	{
		// Callable from any thread. The code is stored even without a live activity, so the next
		// startHost shows the page.
		bootFailure = code;
		DmActivity a = current.get();
		if (a != null) a.runOnUiThread(() -> {
			if (!a.isDestroyed()) a.showBootFailure();
		});
	}

	private void showBootFailure()
	{
		// The host is stopped; release touches that could otherwise stay down.
		releaseTouches();
		// Codes for which BootFailKeys offers actions get the graphics page; others get a text
		// page naming a graphics failure or a stopped host.
		if (BootFailKeys.offersActions(bootFailure)) showGraphicsFailure();
		else showStartError(getString(bootFailure == BootFailKeys.GRAPHICS
				? R.string.dmAndroidGraphicsFailed : R.string.dmAndroidHostStopped));
	}

	private void showGraphicsFailure()
	{
		int mode = -1;
		// Stays -1 when the native library is not loaded.
		try { mode = nativeGpuDriverMode(); } catch (UnsatisfiedLinkError ignored) { }
		bootAlreadyAuto = BootFailKeys.alreadyAuto(mode);
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setPadding(64, 48, 64, 48);
		box.setGravity(Gravity.CENTER_VERTICAL);
		TextView t = new TextView(this);
		t.setTextSize(20);
		t.setText(R.string.dmAndroidGraphicsFailed);
		box.addView(t);
		// After a failed restore the page is rebuilt with an extra note above the hint.
		if (bootRestoreFailed) {
			TextView bad = new TextView(this);
			bad.setTextSize(16);
			bad.setTextColor(0xFFFF8A80);
			bad.setText(R.string.dmAndroidGfxRestoreFailed);
			bad.setPadding(0, 16, 0, 0);
			box.addView(bad);
		}
		TextView note = new TextView(this);
		note.setTextSize(14);
		note.setText(bootAlreadyAuto ? R.string.dmAndroidGraphicsFailedHintAuto
			: R.string.dmAndroidGraphicsFailedHint);
		note.setPadding(0, 16, 0, 0);
		box.addView(note);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 24;
		Button restore = new Button(this);
		// Already on automatic: nothing to restore, so the button only restarts.
		restore.setText(bootAlreadyAuto ? R.string.dmAndroidGfxRetry
			: R.string.dmAndroidGfxRestore);
		restore.setAllCaps(false);
		restore.setOnClickListener(b -> restoreDriverAndRestart());
		Button share = new Button(this);
		share.setText(R.string.dmAndroidGenShare);
		share.setAllCaps(false);
		share.setOnClickListener(b -> shareBootDiagnostics());
		box.addView(restore, lp);
		box.addView(share, lp);
		bootPadHint = new TextView(this);
		bootPadHint.setTextSize(14);
		bootPadHint.setPadding(0, 12, 0, 0);
		box.addView(bootPadHint);
		View.OnFocusChangeListener fc =
			(v, hasFocus) -> updateBootPadHint();
		restore.setOnFocusChangeListener(fc);
		share.setOnFocusChangeListener(fc);
		// Wrapped in a scroll view so the buttons stay reachable when the text is long.
		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.addView(box);
		setContentView(scroll);
		bootRestoreBtn = restore;
		bootShareBtn = share;
		// Restore gets focus, so A triggers it unless the player moves to Share.
		restore.requestFocus();
		updateBootPadHint();
		Log.w("dm", "图形初始化失败页：显示「" + restore.getText()
			+ "」/「分享诊断日志」（B332，驱动设置 " + mode
			+ (bootRestoreFailed ? "，带「恢复失败」提示" : "") + "）");
	}

	/** RESTORE or SHARE for the focused button, NONE for neither. */
	private int bootFocused()
	{
		View f = getCurrentFocus();
		return f != null && f == bootRestoreBtn ? BootFailKeys.RESTORE
			: f != null && f == bootShareBtn ? BootFailKeys.SHARE : BootFailKeys.NONE;
	}

	private void updateBootPadHint()
	{
		if (bootPadHint == null) return;
		// The restore target exists whenever this page is built; the share flag reflects its
		// button.
		int target = BootFailKeys.aTarget(bootFocused(), bootRestoreBtn != null,
			bootShareBtn != null);
		bootPadHint.setText(getString(R.string.dmAndroidGenPadHint,
			GenScreenKeys.aGlyph(padVendor),
			getString(target == BootFailKeys.SHARE ? R.string.dmAndroidGenShare
				: bootAlreadyAuto ? R.string.dmAndroidGfxRetry
				: R.string.dmAndroidGfxRestore)));
	}

	private void restoreDriverAndRestart()
	{
		if (restoring) return;
		restoring = true;
		int result;
		try { result = nativeGpuDriverRestore(); } catch (UnsatisfiedLinkError e) {
			Log.w("dm", "restore driver: " + e);
			result = -1;
		}
		Log.w("dm", "图形初始化失败页：" + (bootAlreadyAuto ? "重启再试一次" : "恢复默认驱动并重启")
			+ "（设置 " + (result > 0 ? "已改回自动" : result == 0 ? "本来就是自动" : "写不了") + "）");
		// STAY keeps the page open with the "restore failed" note. Any other outcome relaunches.
		if (BootFailKeys.afterRestore(result) == BootFailKeys.STAY) {
			bootRestoreFailed = true;
			restoring = false;
			Log.w("dm", "图形初始化失败页：恢复失败，页上显示「恢复失败」，不重启");
			showGraphicsFailure();
			return;
		}
		bootRestoreFailed = false;
		relaunchClean();
	}

	private void shareBootDiagnostics()
	{
		try { nativeShareBootDiagnostics(); } catch (UnsatisfiedLinkError e) {
			Log.w("dm", "share boot diagnostics: " + e);
		}
	}

	static native void nativeShareBootDiagnostics();

	/** Called from a native thread. The request id is always answered exactly once. */
	private static void showNativeInput(long id, String title, String prompt, String hint,
			String initial, int maxLen, int isName, int qtyMax)
	{
		// Without an activity the request is answered as cancelled at once, so native is not left
		// waiting.
		DmActivity a = current.get();
		if (a == null) { nativeTextResult(id, false, ""); return; }
		a.runOnUiThread(() -> a.openInput(id, title, prompt, hint, initial, maxLen, isName != 0, qtyMax));
	}

	/** Text input dialog; qtyMax >= 0 makes it a quantity field. */
	private void openInput(long id, String title, String prompt, String hint, String initial,
			int maxLen, boolean isName, int qtyMax)
	{
		// Refused and answered as cancelled when paused, finishing, destroyed or already showing a
		// dialog. Touches are released first because the dialog takes input away from the overlay.
		if (!resumed || isFinishing() || isDestroyed() || inputDialog != null) {
			nativeTextResult(id, false, "");
			return;
		}
		releaseTouches();
		EditText field = new EditText(this);
		field.setSingleLine(true);
		// Quantity fields accept digits only; text fields turn off suggestions.
		field.setInputType(qtyMax >= 0 ? InputType.TYPE_CLASS_NUMBER
			: InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		field.setHint(isName ? getString(R.string.dmNameBlankRandom) : hint);
		// Initial text goes through the same normalisation as typed text, with the cursor placed
		// at the end.
		field.setText(TextInputRules.normalize(initial, maxLen, isName, qtyMax));
		field.setSelection(field.length());
		// Prompt and hint are joined by a newline only when both are non-empty. For a quantity the
		// whole message is replaced by the range text.
		String msg = prompt + (prompt.isEmpty() || hint.isEmpty() ? "" : "\n") + hint;
		if (isName) msg += (msg.isEmpty() ? "" : "\n") + getString(R.string.dmNameRule);
		if (qtyMax >= 0)
			msg = getString(R.string.dmAndroidQuantityRange, qtyMax);
		if (title.isEmpty())
			title = getString(isName ? R.string.dmNameTitle
				: qtyMax >= 0 ? R.string.dmQtyTitle : R.string.dmInputTitle);

		boolean[] answered = {false};
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(title).setMessage(msg).setView(field)
			.setPositiveButton(R.string.dmConfirm, null)
			.setNegativeButton(R.string.dmCancel, (DialogInterface d, int w) -> {})
			.create();
		inputDialog = dlg;
		dlg.setOnDismissListener(d -> {
			// Only clears the field when it still points to this dialog, so a newer dialog's
			// reference is kept.
			if (inputDialog == dlg) inputDialog = null;
			// Any dismissal without Confirm answers "cancelled".
			if (!answered[0]) {
				answered[0] = true;
				nativeTextResult(id, false, "");
			}
			if (resumed) immersive();
		});
		dlg.setOnShowListener(d -> {
			// Confirm is disabled while the IME is composing or the name breaks a rule.
			Runnable check = () -> {
				boolean composing = BaseInputConnection.getComposingSpanStart(field.getText()) >= 0;
				int rule = isName ? TextInputRules.nameError(field.getText().toString()) : 0;
				// Precedence: an open composition first, then rule 1 (too short), then rule 2
				// (edge character); Confirm is enabled only when none applies.
				String error = composing ? getString(R.string.dmNamePickIme)
					: rule == 1 ? getString(R.string.dmNameTooShort)
					: rule == 2 ? getString(R.string.dmNameEdge) : null;
				field.setError(error);
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!composing && rule == 0);
			};
			// Normalizes the text once composing has ended, then re-checks.
			Runnable settle = () -> {
				Editable e = field.getText();
				if (BaseInputConnection.getComposingSpanStart(e) < 0) {
					String fixed = TextInputRules.normalize(e.toString(),
						maxLen, isName, qtyMax);
					// setText goes back into settle through the text watcher, so this call returns
					// and lets that nested call run the check.
					if (!fixed.contentEquals(e)) {
						field.setText(fixed);
						field.setSelection(field.length());
						return;
					}
				}
				check.run();
			};
			// Composing can end without a text change, so watch the composing span itself.
			SpanWatcher composingWatcher = new SpanWatcher() {
				boolean was = BaseInputConnection.getComposingSpanStart(field.getText()) >= 0;
				private void flip(Spannable s) {
					boolean now = BaseInputConnection.getComposingSpanStart(s) >= 0;
					// field.post defers settle until the span change has been applied to the text.
					if (now != was) { was = now; field.post(settle); }
				}
				@Override public void onSpanAdded(Spannable s, Object span, int a, int b) { flip(s); }
				@Override public void onSpanRemoved(Spannable s, Object span, int a, int b) { flip(s); }
				@Override public void onSpanChanged(Spannable s, Object span, int a, int b, int c, int d) { flip(s); }
			};
			// setText creates a new Editable; the factory puts the watcher on each one.
			field.setEditableFactory(new Editable.Factory() {
				@Override public Editable newEditable(CharSequence src) {
					Editable e = super.newEditable(src);
					e.setSpan(composingWatcher, 0, e.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					return e;
				}
			});
			// The first Editable exists before the factory was installed, so the watcher is added
			// to it directly.
			field.getText().setSpan(composingWatcher, 0, field.length(),
				Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			field.addTextChangedListener(new TextWatcher() {
				@Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
				@Override public void afterTextChanged(Editable e) { settle.run(); }
				@Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
			});
			// answered is set before dismiss, so the dismiss listener does not also send a cancel.
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
				answered[0] = true;
				nativeTextResult(id, true, field.getText().toString());
				dlg.dismiss();
			});
			check.run();
			field.requestFocus();
			if (dlg.getWindow() != null)
				dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		});
		dlg.show();
	}

	/** Cancels touches held on the overlay and tells the host that no finger is down. */
	private void releaseTouches()
	{
		// The native call is skipped before boot, when the host has no touch state yet.
		if (touchOverlay != null) touchOverlay.cancelTouches();
		if (started) nativeTouch(0, new int[0], new float[0], new float[0]);
	}

	/** Reports the current and the highest refresh rate of the display to the host. */
	private void updateRefresh()
	{
		if (!libraryLoaded) return;
		Display display = view.getDisplay();
		// Without a display the host receives 0 for both rates.
		if (display == null) {
			nativeRefresh(0, 0);
			return;
		}
		nativeRefresh(display.getRefreshRate(), maxRefresh(display));
	}

	/** Highest refresh rate among modes with the active mode's resolution. */
	private static float maxRefresh(Display display)
	{
		// Starts from the current rate and skips modes at other resolutions; for example a 60 Hz
		// active mode with 90 and 120 Hz modes at the same size gives 120.
		Display.Mode active = display.getMode();
		float max = display.getRefreshRate();
		for (Display.Mode m : display.getSupportedModes())
			if (m.getPhysicalWidth() == active.getPhysicalWidth()
					&& m.getPhysicalHeight() == active.getPhysicalHeight()
					&& m.getRefreshRate() > max)
				max = m.getRefreshRate();
		return max;
	}

	/**
	 * Mode id for a 90 or 120 fps target at the active resolution: a mode within
	 * 1.5 Hz of the target, else the fastest mode in the accepted range; 0 = none.
	 */
	static int pickHighMode(Display display, int targetFps)
	{
		// Target 90 with modes 60, 90 and 120: 90 is within 1.5 Hz and wins. Modes 60 and 120
		// only: no close match, and 120 lies in 89 to 120.5, so it is returned. Target 120 accepts
		// 119 Hz and above, with no cap.
		Display.Mode active = display.getMode();
		float minHz = targetFps == 120 ? 119.0f : 89.0f;
		float closestDiff = Float.MAX_VALUE, fastestHz = 0.0f;
		float maxHz = targetFps == 120 ? Float.MAX_VALUE : 120.5f;
		int exactId = 0, anyId = 0;
		for (Display.Mode m : display.getSupportedModes()) {
			if (m.getPhysicalWidth() != active.getPhysicalWidth()
					|| m.getPhysicalHeight() != active.getPhysicalHeight())
				continue;
			float hz = m.getRefreshRate();
			float diff = Math.abs(hz - targetFps);
			if (diff <= 1.5f && diff < closestDiff) { closestDiff = diff; exactId = m.getModeId(); }
			if (hz >= minHz && hz <= maxHz && hz > fastestHz) {
				fastestHz = hz; anyId = m.getModeId();
			}
		}
		return exactId != 0 ? exactId : anyId;
	}

	/** Requests a high refresh display mode when the host's fps target is 90 or 120. */
	private void applyPreferredMode()
	{
		if (!started || view.getDisplay() == null) return;
		Display display = view.getDisplay();
		int target = nativeFpsTarget();
		int desired = target == 90 || target == 120 ? pickHighMode(display, target) : 0;
		// Window attributes change only when the choice changes; 0 removes the preference.
		if (desired != preferredModeId) {
			preferredModeId = desired;
			WindowManager.LayoutParams p = getWindow().getAttributes();
			p.preferredDisplayModeId = desired;
			getWindow().setAttributes(p);
			Log.i("dm", "display mode: preferredDisplayModeId=" + desired
				+ " (fps target " + target + ")");
		}
	}

	static native void nativeRefresh(float currentHz, float maxHz);

	static native int nativeFpsTarget();

	/**
	 * Routes keys by the page that is showing, in order: permission prompt, paused extraction,
	 * load page pad handling, Back during jobs, pad vendor tracking, generation failure page, boot
	 * failure page, then the host once started. The A handlers consume both down and up but act on
	 * up.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (!started && prompting) {
			int k = event.getKeyCode();
			if (k == KeyEvent.KEYCODE_BUTTON_A || k == KeyEvent.KEYCODE_BUTTON_START
					|| k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER
					|| k == KeyEvent.KEYCODE_NUMPAD_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) openFileAccessSettings();
				return true;
			}
		}
		if (!started && zipPaused && event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
			if (event.getAction() == KeyEvent.ACTION_UP) resumeZip();
			return true;
		}
		if (!started && (generating || importing || loadPageDemo || zipRunning) && loadPage != null
				&& loadPage.isAttachedToWindow() && loadPage.padKey(event)) {
			// Back or B that the load page consumed during extraction also cancels it.
			if (zipRunning && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B))
				zipCancel.set(true);
			return true;
		}
		// Back does nothing while generating or importing.
		if (!started && (generating || importing || loadPageDemo)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B))
			return true;
		if (!started && zipRunning && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				|| event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B)) {
			zipCancel.set(true);
			return true;
		}
		int vendorId = event.getDevice() != null ? event.getDevice().getVendorId() : 0;
		// A gamepad from another vendor changes the button glyph in the hint.
		if (!started && genPadHint != null && event.getDevice() != null
				&& (event.getSource() & InputDevice.SOURCE_GAMEPAD)
					== InputDevice.SOURCE_GAMEPAD && vendorId != padVendor) {
			padVendor = vendorId;
			updateGenPadHint();
		}
		// Without a log, A on the failure page is not caught here and falls through to the
		// framework.
		if (!started && !generating && genFailure != null && genLogText != null
				&& event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				View f = getCurrentFocus();
				GenScreenKeys.dispatch(GenScreenKeys.aTarget(
					f != null && f == genShareBtn ? GenScreenKeys.SHARE
						: f != null && f == genRetryBtn ? GenScreenKeys.RETRY : GenScreenKeys.NONE,
					genShareBtn != null, genRetryBtn != null || genRetryOffered),
					this::shareGenLog, this::retryGeneration);
			}
			return true;
		}
		// On the boot failure page, A acts on the focused button and nothing reaches the host.
		if (bootRestoreBtn != null && bootRestoreBtn.isAttachedToWindow()) {
			if (event.getDevice() != null && (event.getSource() & InputDevice.SOURCE_GAMEPAD)
					== InputDevice.SOURCE_GAMEPAD && vendorId != padVendor) {
				padVendor = vendorId;
				updateBootPadHint();
			}
			if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A) {
				if (event.getAction() == KeyEvent.ACTION_UP)
					BootFailKeys.dispatch(BootFailKeys.aTarget(bootFocused(), true,
						bootShareBtn != null), this::restoreDriverAndRestart,
						this::shareBootDiagnostics);
				return true;
			}
			return super.dispatchKeyEvent(event);
		}
		// Only down and up actions reach the host, with the device's vendor and product ids.
		if (started && (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_UP)) {
			InputDevice dev = event.getDevice();
			int vid = dev != null ? dev.getVendorId() : 0;
			int pid = dev != null ? dev.getProductId() : 0;
			if (nativePadKey(event.getDeviceId(), vid, pid, event.getSource(),
					event.getKeyCode(), event.getAction() == KeyEvent.ACTION_DOWN))
				return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	{
		// While the boot failure page is up, motion goes to the framework and never reaches the
		// host.
		if (bootRestoreBtn != null && bootRestoreBtn.isAttachedToWindow())
			return super.dispatchGenericMotionEvent(event);
		if (started && (event.getSource() & InputDevice.SOURCE_JOYSTICK)
				== InputDevice.SOURCE_JOYSTICK
				&& event.getAction() == MotionEvent.ACTION_MOVE) {
			InputDevice dev = event.getDevice();
			int vid = dev != null ? dev.getVendorId() : 0;
			int pid = dev != null ? dev.getProductId() : 0;
			// The right stick is Z/RZ on pads that report AXIS_Z, otherwise RX/RY.
			boolean zAxes = dev != null && dev.getMotionRange(MotionEvent.AXIS_Z,
					event.getSource()) != null;
			float rx = event.getAxisValue(zAxes ? MotionEvent.AXIS_Z : MotionEvent.AXIS_RX);
			float ry = event.getAxisValue(zAxes ? MotionEvent.AXIS_RZ : MotionEvent.AXIS_RY);
			// Each trigger takes the larger of its trigger axis and the brake or gas axis, so pads
			// reporting either mapping work.
			float lz = Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
					event.getAxisValue(MotionEvent.AXIS_BRAKE));
			float rz = Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
					event.getAxisValue(MotionEvent.AXIS_GAS));
			if (nativePadMotion(event.getDeviceId(), vid, pid, event.getSource(),
					event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y),
					rx, ry, lz, rz,
					event.getAxisValue(MotionEvent.AXIS_HAT_X),
					event.getAxisValue(MotionEvent.AXIS_HAT_Y)))
				return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public void onInputDeviceAdded(int id) { }

	@Override
	public void onInputDeviceChanged(int id) { }

	@Override
	public void onInputDeviceRemoved(int id)
	{
		// Ignored before boot, when the host holds no pad state.
		if (started) nativePadDrop(id);
	}

	@Override
	public void onDisplayAdded(int id) { updateRefresh(); }

	@Override
	public void onDisplayRemoved(int id) { updateRefresh(); }

	@Override
	public void onDisplayChanged(int id) { updateRefresh(); }

	/**
	 * Clears failures so the next startHost retries them, except a generation failure right after
	 * the share chooser and a zip failure while extraction runs or is paused. genShareOpen is
	 * consumed here either way.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		resumed = true;
		immersive();
		// Returning to the app retries after a failure, except when coming back from sharing the log.
		if (!generating && !genShareOpen) genFailure = null;
		if (!zipRunning && !zipPaused) {
			zipFailure = null;
			zipFailTitle = null;
		}
		genShareOpen = false;
		startHost();
		updateRefresh();
		if (started) {
			nativeFocus(3);
			if (touchOverlay != null && bootFailure == 0)
				touchOverlay.setInputEnabled(true);
		}
	}

	@Override
	protected void onPause()
	{
		// Closing the dialog here answers its request as cancelled through the dismiss listener.
		resumed = false;
		if (inputDialog != null) inputDialog.dismiss();
		releaseTouches();
		if (touchOverlay != null) touchOverlay.setInputEnabled(false);
		if (started) nativeFocus(0);
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (started) nativeFocus(2);
	}

	@Override
	protected void onStop()
	{
		if (started) nativeFocus(1);
		// Asks the home screen widget to refresh whenever the activity leaves the foreground.
		HeroWidgetProvider.requestUpdate(this);

		super.onStop();
	}

	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Forwards the framework's trim level unchanged once the host has started.
		if (started) nativeMemoryWarning(level);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		// Low memory is forwarded to the host with the same call, at the running-critical level.
		if (started) nativeMemoryWarning(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
	}

	/** Opens the system share sheet for a diagnostic file. */
	static void shareDiagnostics(String path, String title)
	{
		// Without an activity it only logs. The file is shared through DiagProvider with read
		// permission granted to the receiver.
		DmActivity a = current.get();
		if (a == null) { Log.w("dm", "share: no activity"); return; }
		a.runOnUiThread(() -> {
			File f = new File(path);
			Uri uri = DiagProvider.uriFor(a, f);
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_STREAM, uri);
			send.putExtra(Intent.EXTRA_SUBJECT, f.getName());
			send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				a.startActivity(Intent.createChooser(send, title));
			} catch (Exception e) {
				Log.w("dm", "share: " + e);
			}
		});
	}

	/** Opens the document picker for a single save file. */
	static void savePick()
	{
		// Without an activity, or when no picker can be opened, native gets null at once.
		final DmActivity activity = current.get();
		if (activity == null) { nativeSavePicked(null); return; }
		activity.runOnUiThread(() -> {
			Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*")
				.putExtra(Intent.EXTRA_MIME_TYPES, SaveCopy.PICK_MIME);
			try {
				activity.startActivityForResult(pick, REQ_SAVE_PICK);
			} catch (Exception e) {
				Log.w("dm", "save pick: " + e);
				nativeSavePicked(null);
			}
		});
	}

	/** Opens the folder picker, starting in Downloads. */
	static void savePickFolder()
	{
		// Failure answers through nativeSavePicked(null), the same as the single-file pick.
		final DmActivity activity = current.get();
		if (activity == null) { nativeSavePicked(null); return; }
		activity.runOnUiThread(() -> {
			try {
				activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
					.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
						Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload")),
					REQ_SAVE_FOLDER);
			} catch (Exception e) {
				Log.w("dm", "save pick folder: " + e);
				nativeSavePicked(null);
			}
		});
	}

	private static void saveDeleteTree(File dir)
	{
		// Best-effort recursive delete: failures are ignored, unlike deleteTree, which throws.
		File[] files = dir.listFiles();
		if (files != null) for (File f : files)
			if (f.isDirectory()) saveDeleteTree(f); else f.delete();
		dir.delete();
	}

	/** Thrown when a copied save exceeds the copy budget. */
	private static final class SaveTooBig extends IOException { }

	/**
	 * Copies a picked document tree into dest, at most four levels deep. With
	 * lookForSave, a "save" child folder is copied instead of the picked folder.
	 */
	private static void saveCopyTree(ContentResolver res,
			Uri tree, String parentDoc, File dest, int depth,
			SaveCopy.Budget budget, boolean lookForSave) throws IOException
	{
		// Levels 0 through 4 are copied; anything deeper is skipped without an error.
		if (depth > 4) return;
		if (!dest.mkdirs() && !dest.isDirectory()) throw new IOException("mkdir");
		// Collect every child before the first recursion.
		List<String[]> children = new ArrayList<>();
		Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDoc);
		// Values are read as strings; a null cursor gives no children.
		try (Cursor c = res.query(childUri,
				new String[] {
					DocumentsContract.Document.COLUMN_DOCUMENT_ID,
					DocumentsContract.Document.COLUMN_DISPLAY_NAME,
					DocumentsContract.Document.COLUMN_MIME_TYPE,
					DocumentsContract.Document.COLUMN_SIZE },
				null, null, null)) {
			while (c != null && c.moveToNext())
				children.add(new String[] {
					c.getString(0), c.getString(1), c.getString(2), c.getString(3) });
		}
		// When the picked folder holds a save folder, only that folder is copied, into dest/save,
		// and the rest is ignored.
		if (lookForSave) for (String[] ch : children)
			if ("save".equals(ch[1]) && DocumentsContract.Document
					.MIME_TYPE_DIR.equals(ch[2])) {
				saveCopyTree(res, tree, ch[0], new File(dest, "save"), depth + 1, budget, false);
				return;
			}
		for (String[] ch : children) {
			String name = ch[1];
			// Null and hidden names are skipped.
			if (name == null || name.startsWith(".")) continue;
			// A name with a separator would escape dest.
			if (name.contains("/")) continue;
			File out = new File(dest, name);
			if (DocumentsContract.Document.MIME_TYPE_DIR.equals(ch[2])) {
				saveCopyTree(res, tree, ch[0], out, depth + 1, budget, false);
			} else {
				long size = 0;
				// An unknown or unparsable size counts as 0 for the skip and budget checks; the
				// stream copy is still capped.
				try { if (ch[3] != null) size = Long.parseLong(ch[3]); }
				catch (NumberFormatException ignored) { }
				// Files over 64 MiB are skipped.
				if (size > 67108864L) continue;
				if (!budget.fits(size)) throw new SaveTooBig();
				Uri f = DocumentsContract.buildDocumentUriUsingTree(tree, ch[0]);
				try (InputStream in = res.openInputStream(f);
						OutputStream fos = new FileOutputStream(out)) {
					// Each stream copy is capped at PICK_MAX, the same figure as the whole import
					// budget.
					if (!SaveCopy.copy(in, fos, SaveCopy.PICK_MAX)) throw new SaveTooBig();
				}
				// The budget is charged with the bytes actually written, not the reported size.
				budget.spend(out.length());
			}
		}
	}

	/** Opens the create-document panel for exporting the save archive at path. */
	static void saveExport(final String path)
	{
		// Without an activity, or when the panel cannot open, the export is answered as failed.
		// The path stays in saveExportPath for onActivityResult.
		final DmActivity activity = current.get();
		if (activity == null) { nativeSaveExported(false); return; }
		activity.runOnUiThread(() -> {
			activity.saveExportPath = path;
			Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType("application/zip")
				.putExtra(Intent.EXTRA_TITLE, new File(path).getName());
			try {
				activity.startActivityForResult(create, REQ_SAVE_EXPORT);
			} catch (Exception e) {
				Log.w("dm", "save export: " + e);
				nativeSaveExported(false);
			}
		});
	}

	/** Local file name for a picked document, from its display name and type. */
	private String saveNameOf(Uri uri)
	{
		// Display name and MIME type are both optional; each failed query is logged, and
		// SaveCopy.pickName decides from whatever is left.
		String name = null;
		if (uri != null) try (Cursor c = getContentResolver().query(uri,
				new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
				null, null, null)) {
			if (c != null && c.moveToFirst()) name = c.getString(0);
		} catch (Exception e) { Log.w("dm", "save pick name: " + e); }
		String type = null;
		if (uri != null) try {
			type = getContentResolver().getType(uri);
		} catch (Exception e) { Log.w("dm", "save pick type: " + e); }
		return SaveCopy.pickName(name, type);
	}

	static native void nativeSavePicked(String path);

	/** outcome: 0 = nothing picked, 1 = driver staged, 2 = the picked file could not be unpacked. */
	static native boolean nativeGpuDriverStaged(int outcome);

	/** Opens the document picker for a GPU driver zip. */
	static void gpuDriverPick()
	{
		// A missing activity or a picker that cannot open reports outcome 0, nothing picked.
		final DmActivity activity = current.get();
		if (activity == null) { nativeGpuDriverStaged(0); return; }
		activity.runOnUiThread(() -> {
			Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.addCategory(Intent.CATEGORY_OPENABLE)
				.setType("*/*")
				.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
					"application/zip", "application/x-zip-compressed", "application/octet-stream" });
			try {
				activity.startActivityForResult(pick, REQ_GPU_DRIVER);
			} catch (Exception e) {
				Log.w("dm", "gpu driver pick: " + e);
				nativeGpuDriverStaged(0);
			}
		});
	}

	/**
	 * Caps: 96 MiB per entry, 128 MiB in total, 16 files.
	 */
	private static final long GPU_DRIVER_ENTRY_MAX = 96L << 20;
	private static final long GPU_DRIVER_TOTAL_MAX = 128L << 20;
	private static final int GPU_DRIVER_MAX_FILES = 16;

	/**
	 * Unzips a driver archive flat into dir. Entries whose names are not plain
	 * file names (no '/', no leading dot) are skipped; too many files or too many
	 * bytes reject the whole archive. True when at least one file was written.
	 */
	private static boolean gpuDriverUnzip(InputStream in, File dir) throws IOException
	{
		byte[] buf = new byte[1 << 16];
		long total = 0;
		int files = 0;
		boolean ok = false;
		ZipInputStream zin = new ZipInputStream(new BufferedInputStream(in));
		try {
			for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
				String name = e.getName();
				// Names must be 1 to 96 letters, digits, dots, underscores or hyphens, so no path
				// separators: "driver.so" passes, while "lib/x.so" and ".hidden" are skipped.
				if (e.isDirectory() || !name.matches("[A-Za-z0-9._-]{1,96}")
						|| name.startsWith(".")) continue;
				// The seventeenth accepted file aborts the whole archive.
				if (++files > GPU_DRIVER_MAX_FILES) {
					Log.w("dm", "gpu driver unzip: too many files"); return false;
				}
				long each = 0;
				try (OutputStream out = new FileOutputStream(new File(dir, name))) {
					for (int n; (n = zin.read(buf)) > 0;) {
						each += n; total += n;
						// Limits are checked per chunk, so at most one 64 KiB buffer beyond a
						// limit is read before aborting, and that chunk is not written.
						if (each > GPU_DRIVER_ENTRY_MAX || total > GPU_DRIVER_TOTAL_MAX) {
							Log.w("dm", "gpu driver unzip: too large");
							return false;
						}
						out.write(buf, 0, n);
					}
				}
				ok = true;
			}
		} finally {
			zin.close();
		}
		return ok;
	}

	private boolean hasThirdPartyNotices()
	{
		// Opening the asset is the whole check; nothing is read.
		try (InputStream in = getAssets().open("turnipqa/THIRD_PARTY_NOTICES.txt")) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String readAsset(Context ctx, String name) throws IOException
	{
		// Reads the whole asset as UTF-8 text.
		try (InputStream in = ctx.getAssets().open(name)) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) b.write(buf, 0, n);
			return b.toString("UTF-8");
		}
	}

	/** Shows the bundled third-party notices and licence texts in a dialog. */
	static void showThirdPartyNotices()
	{
		// Body order: main notices, each licence file sorted by name under a ==== name ====
		// header, then one extra text. A failure before anything was read drops the dialog; later
		// failures keep what was read.
		final DmActivity activity = current.get();
		if (activity == null) { Log.w("dm", "notices: no activity"); return; }
		activity.runOnUiThread(() -> {
			StringBuilder body = new StringBuilder();
			try {
				body.append(readAsset(activity,
					"turnipqa/THIRD_PARTY_NOTICES.txt"));
				String[] licenseFiles = activity.getAssets().list(
					"turnipqa/licenses");
				if (licenseFiles != null) {
					Arrays.sort(licenseFiles);
					for (String a : licenseFiles) body.append("\n\n==== ")
						.append(a).append(" ====\n\n")
						.append(readAsset(activity,
							"turnipqa/licenses/" + a));
				}
			} catch (IOException e) {
				Log.w("dm", "notices: " + e);
				if (body.length() == 0) return;
			}
			try {
				String v38 = readAsset(activity,
					"turnipqa/turnip_gen8_v38.txt");
				body.append("\n\n==== turnip_gen8_v38.txt ====\n\n").append(v38);
			} catch (IOException e) {
				Log.w("dm", "notices v38: " + e);
			}
			TextView tv = new TextView(activity);
			tv.setText(body);
			tv.setTextIsSelectable(true);
			tv.setTypeface(Typeface.MONOSPACE);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			int pad = (int) (activity.getResources().getDisplayMetrics().density * 16);
			tv.setPadding(pad, pad, pad, pad);
			ScrollView sv =
				new ScrollView(activity);
			sv.addView(tv);
			try {
				new AlertDialog.Builder(activity)
					.setView(sv)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			} catch (RuntimeException e) {
				Log.w("dm", "notices dialog: " + e);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// GPU driver picks are handled first. Without a started host the result is dropped.
		if (requestCode == REQ_GPU_DRIVER) {
			if (!started) {
				Log.w("dm", "gpu driver pick result after the process was recreated: dropped");
				return;
			}
			Uri uri = resultCode == Activity.RESULT_OK && data != null
				? data.getData() : null;
			if (uri == null) { nativeGpuDriverStaged(0); return; }
			ContentResolver res = getContentResolver();
			// The staging folder is wiped before unpacking and again after native has been told,
			// so native must use it during nativeGpuDriverStaged.
			File staged = new File(new File(getFilesDir(), "gpu-driver"), "staging");
			// A single-thread executor, so two picks unpack one after the other.
			GPU_DRIVER_IO.execute(() -> {
				saveDeleteTree(staged);
				boolean ok = false;
				if (staged.mkdirs() || staged.isDirectory()) {
					try (InputStream in = res.openInputStream(uri)) {
						if (in != null && gpuDriverUnzip(in, staged)) ok = true;
					} catch (Exception e) { Log.w("dm", "gpu driver unzip: " + e); }
				}
				try {
					nativeGpuDriverStaged(ok ? 1 : 2);
				} finally {
					saveDeleteTree(staged);
				}
			});
			return;
		}

		// Other request codes are left to the framework; save results need a started host.
		if (requestCode != REQ_SAVE_PICK && requestCode != REQ_SAVE_EXPORT && requestCode != REQ_SAVE_FOLDER) return;
		if (!started) {
			Log.w("dm", "save panel result after the process was recreated: dropped");
			return;
		}
		Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
		String exportPath = saveExportPath;

		ContentResolver res = getContentResolver();

		// Folder pick: the tree is copied into a private staging dir that the native side reads.
		if (requestCode == REQ_SAVE_FOLDER) {
			if (uri == null) { nativeSavePicked(null); return; }
			File tmp = new File(new File(getFilesDir(), "temp"), "save_import_tree");
			// Folder copies run on SaveCopy.PICKS and reply with the staged path on success,
			// !limit when over budget, or !io otherwise.
			SaveCopy.PICKS.execute(() -> {
				String docId = null, reply = "!io";
				boolean done = false;
				File dest = null;
				try {
					docId = DocumentsContract.getTreeDocumentId(uri);
					dest = SaveCopy.freshDir(tmp);
					saveCopyTree(res, uri, docId, dest, 0,
						new SaveCopy.Budget(SaveCopy.PICK_MAX), true);
					done = true;
				} catch (SaveTooBig e) { reply = "!limit";
				} catch (Exception e) { Log.w("dm", "save pick folder copy: " + e); }
				// A partial copy is discarded.
				if (!done && dest != null) saveDeleteTree(dest);
				nativeSavePickedFrom(done ? dest.getPath() : reply, docId);
			});
			return;
		}

		if (requestCode == REQ_SAVE_PICK) {
			if (uri == null) {
				nativeSavePicked(null);
				return;
			}
			SaveCopy.PICKS.execute(() -> {
				String docId;
				// A URI without a document id still goes ahead, with a null id.
				try { docId = DocumentsContract.getDocumentId(uri); }
				catch (Exception e) { docId = null; }
				File dest = null;
				try {
					dest = new File(SaveCopy.freshDir(
						new File(getFilesDir(), "temp/save_pick")),
						saveNameOf(uri));
				} catch (Exception e) {
					Log.w("dm", "save pick dir: " + e);
				}
				boolean copied = false;
				String reply = "!io";
				if (dest != null) {
					try (InputStream in = res.openInputStream(uri);
						OutputStream fos = new FileOutputStream(dest)) {
						copied = SaveCopy.copy(in, fos, SaveCopy.PICK_MAX);
						// A failed copy with an open stream means the cap was hit; a null stream
						// stays !io.
						if (!copied && in != null) reply = "!limit";
					} catch (Exception e) { Log.w("dm", "save pick copy: " + e); }
				}
				if (!copied && dest != null) dest.delete();
				nativeSavePickedFrom(copied ? dest.getPath() : reply, docId);
			});
			return;
		}

		// Export copies the whole file with no cap, truncating the target through mode "wt"; a
		// cancelled panel or missing path answers false.
		if (uri != null && exportPath != null) {
			new Thread(() -> {
				boolean ok = false;
				try (InputStream in = new FileInputStream(exportPath);
						OutputStream fos = res.openOutputStream(uri, "wt")) {
					ok = SaveCopy.copy(in, fos, Long.MAX_VALUE);
				} catch (Exception e) { Log.w("dm", "save export copy: " + e); }
				nativeSaveExported(ok);
			}, "dm-save-export").start();
		} else nativeSaveExported(false);
	}

	static void copyToClipboard(String text)
	{
		// Without an activity it only logs; clipboard errors are logged too, so the caller gets no
		// result.
		DmActivity activity = current.get();
		if (activity == null) { Log.w("dm", "copy: no activity"); return; }
		activity.runOnUiThread(() -> {
			try {
				ClipboardManager cm = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
				if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("D2R Mobile Plus", text));
				else Log.w("dm", "copy: no clipboard");
			} catch (RuntimeException e) {
				Log.w("dm", "copy: " + e);
			}
		});
	}

	/** Writes the last five process exit reasons to dm/exit_reasons.txt. */
	private void writeExitReasons(File dm)
	{
		// Up to five recent exit records, one per line; any failure, including a missing dm
		// folder, is only logged.
		try {
			ActivityManager am = (ActivityManager)
				getSystemService(ACTIVITY_SERVICE);
			StringBuilder out = new StringBuilder();
			SimpleDateFormat fmt = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss", Locale.ROOT);
			for (ApplicationExitInfo x :
					am.getHistoricalProcessExitReasons(getPackageName(), 0, 5))
				out.append("time=").append(fmt.format(new Date(x.getTimestamp())))
					.append(" reason=").append(x.getReason())
					.append(" status=").append(x.getStatus())
					.append(" importance=").append(x.getImportance())
					.append(" pss_kb=").append(x.getPss())
					.append(" rss_kb=").append(x.getRss())
					.append(" desc=").append(x.getDescription()).append('\n');
			try (FileOutputStream fos = new FileOutputStream(new File(dm, "exit_reasons.txt"))) {
				fos.write(out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Throwable t) {
			Log.w("dm", "exit reasons: " + t);
		}
	}

	@Override
	protected void onDestroy()
	{
		genHandler.removeCallbacks(genPoll);
		modeHandler.removeCallbacks(modePoll);
		// nativeShutdown runs only when the activity is finishing, not on a configuration
		// recreate, so the host keeps running for the replacement instance.
		if (started && isFinishing()) nativeShutdown();
		if (displays != null) displays.unregisterDisplayListener(this);
		InputManager im = getSystemService(InputManager.class);
		if (im != null) im.unregisterInputDeviceListener(this);
		if (inputDialog != null) inputDialog.dismiss();
		// A replacement activity may already be `current`; only clear our own reference.
		if (current.get() == this) current.clear();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, for example to a dialog or the shade, releases held touches so none stay
		// stuck down.
		if (hasFocus) immersive();
		else releaseTouches();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) { }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Each size change reaches the host before startHost runs, which boots once the surface is
		// valid and sized.
		if (libraryLoaded) nativeSurface(holder.getSurface(), width, height);
		updateRefresh();
		startHost();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Touches are released before the surface is detached from the host.
		releaseTouches();
		if (libraryLoaded) nativeSurface(null, 0, 0);
	}

	/** nativeStart codes that mean the game content is missing or unusable. */
	static boolean contentMissing(int rc)
	{
		// -9 and -10 are handled first by regenerateAfterUpdate in startHost; the others go
		// straight to the missing-content relaunch.
		return rc == -3 || rc == -4 || rc == -9 || rc == -10;
	}

	/**
	 * Returns false, so startHost always continues past the demo check.
	 */
	private boolean loadPageDemoRun() { return false; }

	/**
	 * Progress callback for importPack, giving bytes copied so far and the total.
	 */
	private interface Progress {
		void bytes(long done, long total);
	}
}
