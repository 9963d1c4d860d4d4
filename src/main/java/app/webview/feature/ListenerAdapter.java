/*
 * Multi-role adapter that implements many unrelated callback interfaces: WebView message listener,
 * window-insets listener, menu presenter and model callbacks, profile-install result handling, a
 * pager listener and others. Each constructor records a kind number and a payload object. Each
 * callback casts the payload to the type its role expects, so calling a method that does not match
 * the payload fails with ClassCastException. Only the insets callback branches on kind. The web
 * message path wraps boundary handlers in typed interfaces and builds a message holder. It then
 * hands string messages from the main frame to the bridge held in the payload, along with a reply
 * proxy.
 */
package app.webview.feature;

import android.content.ClipDescription;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.emoji2.text.r_2;
import androidx.emoji2.text.z_2;
import androidx.fragment.app.f0_2;
import androidx.fragment.app.y_2;
import androidx.lifecycle.k0_2;
import androidx.lifecycle.m0_2;
import androidx.lifecycle.o0_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginLoadException;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.pelbenia.hookscan.TypedHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import accessibility.ViewCommand;
import bottomsheet.EdgeToEdgeCallback;
import bottomsheet.SheetDialog;
import boundary.BoundaryUtil;
import checks.Nulls;
import compat.ContentInfoApi25;
import compat.ContentInfoLegacy;
import compat.HandlerRef;
import coordinator.ChildParams;
import emoji.TextViewHelper;
import logging.Logger;
import menu.CascadingPopup;
import menu.HoverRunnable;
import menu.MenuEntry;
import menu.MenuModel;
import menu.ModelCallback;
import menu.PopupInfo;
import menu.PresenterCallback;
import menu.SubMenuModel;
import pager.PageListener;
import profile.DiagnosticsListener;
import ref.Holder;
import viewcompat.InsetsImpl;
import viewcompat.InsetsListener;
import viewcompat.WindowInsetsHolder;
import viewmodel.Extras;
import viewmodel.Initializer;
import widget.ItemClickListener;
import widget.ItemHoverListener;
import widget.MenuListener;
import widget.PopupPresenter;
import widget.ToolbarMenuListener;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONException;

public class ListenerAdapter implements WebMessageListenerBoundaryInterface,
        r_2,
        InsetsListener, ViewCommand,
        o0_2, ItemHoverListener, PresenterCallback, ModelCallback, MenuListener,
        DiagnosticsListener, PageListener {

    /**
     * Role number set by the constructors (1, 11, 12, 13, 17 or any caller value); only
     * onApplyWindowInsets reads it, where 15 picks the coordinator layout path and every other
     * value the bottom sheet path.
     */
    public final int kind;
    /**
     * Target of the callbacks; its type depends on the constructor used, and it is not final, so
     * it can be replaced after construction.
     */
    public Object payload;

    /**
     * Nothing here checks that the payload type fits the kind; a mismatch shows up only when a
     * callback casts it.
     */
    public ListenerAdapter(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void onMenuModeChange(MenuModel menu, boolean toggleMenuMode) {
        // A mode change coming from a submenu first closes the whole root menu without closing
        // all, then the change is forwarded.
        if (menu instanceof SubMenuModel subMenu) {
            subMenu.parentMenu.getRootMenu().close(false);
        }
        // With no callback on the presenter the change is simply dropped.
        PresenterCallback cb = ((PopupPresenter) payload).callback;
        if (cb != null) cb.onMenuModeChange(menu, toggleMenuMode);
    }

    @Override
    public m0_2 c(Class cls, Extras extras) {
        Initializer[] initializers = (Initializer[]) payload;
        k0_2 result = null;
        for (Initializer initializer : initializers) {
            if (initializer.modelClass.equals(cls)) result = new k0_2();
        }
        if (result == null) {
            throw new IllegalArgumentException("No initializer set for given class " + cls.getName());
        }
        return result;
    }

    @Override
    public Object d() { return this; }

    @Override
    public boolean onSubMenuOpened(MenuModel subMenu) {
        PopupPresenter parent = (PopupPresenter) payload;
        // The presenter's own menu is not treated as a submenu opening, so false is returned
        // without consulting the callback.
        if (subMenu == parent.menu) return false;
        ((SubMenuModel) subMenu).item.getClass();
        parent.getClass();
        PresenterCallback cb = parent.callback;
        if (cb != null) return cb.onSubMenuOpened(subMenu);
        return false;
    }

    /**
     * Removes every pending message posted with this menu as its token, which includes hover
     * runnables queued by postMenuSelection.
     */
    @Override
    public void cancelMenuCallbacks(MenuModel menu, MenuItem menuItem) {
        ((CascadingPopup) payload).handler.removeCallbacksAndMessages(menu);
    }

    @Override
    public void onMenuOpened(MenuModel subMenu) {
        // Forwarded only when the view has a u listener set; otherwise the event is ignored.
        ToolbarMenuListener presenter = ((ActionMenuView) payload).u;
        if (presenter != null) presenter.onMenuOpened(subMenu);
    }

    // Posts the hover action for the menu that follows the given one
    @Override
    public void postMenuSelection(MenuModel menuRoot, MenuEntry item) {
        CascadingPopup popup = (CascadingPopup) payload;
        Handler handler = popup.handler;
        // Clears all pending messages regardless of token, so at most one delayed hover action is
        // pending at a time, even when the menu is not found below.
        handler.removeCallbacksAndMessages(null);
        ArrayList items = popup.showingMenus;
        int count = items.size();
        int idx = -1;
        // Locates menuRoot among the showing popups by identity; if absent, the method returns
        // after the clear with nothing posted.
        for (int i = 0; i < count; i++) {
            if (menuRoot == ((PopupInfo) items.get(i)).menu) { idx = i; break; }
        }
        if (idx == -1) return;
        int next = idx + 1;
        // When menuRoot is the last showing popup, the runnable gets null as its next item.
        PopupInfo nextItem = (next < items.size()) ? (PopupInfo) items.get(next) : null;
        // Uses uptime, not wall time, with a 200 ms delay; for example uptime 10000 schedules the
        // runnable at 10200.
        long at = SystemClock.uptimeMillis() + 200L;
        HoverRunnable runnable = new HoverRunnable(this, nextItem, item, menuRoot);
        // menuRoot is the token, which lets cancelMenuCallbacks remove this runnable before it
        // runs.
        handler.postAtTime(runnable, menuRoot, at);
    }

    @Override
    public void logCompressedProfile() { Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"); }

    @Override
    public void onResultReceived(int code, Object data) {
        // Maps install result codes to names; code 9 and unknown codes get an empty string but are
        // still logged and still passed to setResultCode.
        String result;
        switch (code) {
            case 1:
                result = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                result = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                result = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                result = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                result = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                result = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                result = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                result = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                result = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                result = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                result = "";
                break;
        }
        // Codes 6 to 8 are failures and carry a throwable
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", result);
        } else {
            // For codes 6 to 8 the data must be a Throwable or null, otherwise the cast throws
            // ClassCastException before the result code is set.
            Log.e("ProfileInstaller", result, (Throwable) data);
        }
        ((ProfileInstallReceiver) payload).setResultCode(code);
    }

    @Override
    public boolean hasActiveMenuItem(MenuModel menuRoot, MenuItem item) {
        // Returns true as soon as any provider in the toolbar's list answers true; no listener or
        // an empty list gives false.
        ItemClickListener listener = ((ActionMenuView) payload).z;
        if (listener != null) {
            for (f0_2 provider : (CopyOnWriteArrayList<f0_2>) ((ToolbarMenuListener) listener).toolbar.G.c) {
                if (provider.a.p()) return true;
            }
        }
        return false;
    }

    /**
     * The three pager callbacks are deliberate no-ops.
     */
    @Override public void onPageStateChanged(int state) {}

    @Override public void onPageSelected(int position) {}

    @Override public void onPageScrolled(int position, float offset) {}

    @Override
    public String[] getSupportedFeatures() {
        // Advertised boundary features: the message listener itself and array buffer payloads.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    /**
     * Confirming hands value back to the JavaScript prompt; cancelling ignores value entirely.
     */
    public void resolvePrompt(String value, boolean confirm) {
        JsPromptResult result = (JsPromptResult) payload;
        if (confirm) {
            result.confirm(value);
        } else {
            result.cancel();
        }
    }

    /**
     * Payload must be a Set, as made by the kind 11 constructor; the read is synchronized on this
     * adapter.
     */
    public synchronized boolean hasEntries() { return !((Set) payload).isEmpty(); }

    @Override
    public void onPostMessage(WebView view, InvocationHandler webMessageBoundaryHandler, Uri sourceOrigin,
                               boolean isMainFrame, InvocationHandler jsReplyProxyBoundaryHandler) {
        WebMessageBoundaryInterface webMessage = (WebMessageBoundaryInterface)
                BoundaryUtil.castTo(WebMessageBoundaryInterface.class, webMessageBoundaryHandler);

        InvocationHandler[] rawPorts = webMessage.getPorts();
        Holder[] ports = new Holder[rawPorts.length];
        // Each raw port handler is wrapped in its own Holder in the same order as getPorts returns
        // them.
        for (int i = 0; i < rawPorts.length; i++) {
            Holder port = new Holder();
            port.value = (WebMessagePortBoundaryInterface)
                    BoundaryUtil.castTo(WebMessagePortBoundaryInterface.class, rawPorts[i]);
            ports[i] = port;
        }

        TypedHolder message;
        // When the payload feature is available the message type decides the holder: 0 is a
        // string, 1 an array buffer, and any other type yields null, so the message is dropped.
        if (Features.messagePayload.isSupported()) {
            WebMessagePayloadBoundaryInterface payloadBoundary = (WebMessagePayloadBoundaryInterface)
                    BoundaryUtil.castTo(WebMessagePayloadBoundaryInterface.class, webMessage.getMessagePayload());
            int type = payloadBoundary.getType();
            if (type == 0) {
                message = new TypedHolder(payloadBoundary.getAsString());
            } else if (type == 1) {
                byte[] arrayBuffer = payloadBoundary.getAsArrayBuffer();
                message = new TypedHolder();
                // A null array buffer throws NullPointerException here instead of producing a
                // holder.
                Objects.requireNonNull(arrayBuffer);
                message.data = null;
                message.type = 1;
            } else {
                message = null;
            }
        } else {
            // Older WebViews only offer string data through getData.
            message = new TypedHolder(webMessage.getData());
        }

        if (message != null) {
            JsReplyProxyBoundaryInterface boundary = (JsReplyProxyBoundaryInterface)
                    BoundaryUtil.castTo(JsReplyProxyBoundaryInterface.class, jsReplyProxyBoundaryHandler);
            // getOrCreatePeer returns the peer already attached to this boundary object, and the
            // lambda runs only when none exists yet.
            ReplyProxy jsReplyProxy = (ReplyProxy) boundary.getOrCreatePeer(() -> new ReplyProxy(boundary));

            // The payload must be a HandlerRef whose handler is the bridge that receives messages.
            HandlerRef adapter = (HandlerRef) payload;
            com.getcapacitor.x_2 bridge = (com.getcapacitor.x_2) adapter.handler;
            // Only messages from the main frame reach the bridge
            if (isMainFrame) {
                int dataType = message.type;
                // Only string messages are accepted from the main frame; an array buffer message
                // throws IllegalStateException.
                if (dataType != 0) {
                    throw new IllegalStateException("Wrong data accessor type detected. "
                            + (dataType != 0 ? dataType != 1 ? "Unknown" : "ArrayBuffer" : "String")
                            + " expected, but got " + "String");
                }
                bridge.postMessage((String) message.data);
                bridge.d = jsReplyProxy;
            } else {
                // Messages from other frames are only logged; nothing is posted and no reply proxy
                // is kept.
                Logger.log("Plugin execution is allowed in Main Frame only");
            }
        }
    }

    /**
     * Reads the capacitor.plugins.json asset into one string and parses it as a JSON array. It
     * then loads each element's classpath value as a class that must extend Plugin, keeping array
     * order. An empty array gives an empty list.
     */
    public ArrayList loadPluginClasses() throws PluginLoadException {
        JSONArray pluginList;
        AssetManager assets = (AssetManager) payload;
        try {
            // try-with-resources closes the asset stream even when reading or parsing fails, and
            // both failures become PluginLoadException.
            try (InputStream is = assets.open("capacitor.plugins.json")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                pluginList = new JSONArray(sb.toString());
            }
        } catch (IOException ex) {
            throw new PluginLoadException("Could not load capacitor.plugins.json");
        } catch (JSONException ex) {
            throw new PluginLoadException("Could not parse capacitor.plugins.json as JSON");
        }

        ArrayList<Class<? extends Plugin>> plugins = new ArrayList<>();
        try {
            for (int i = 0; i < pluginList.length(); ++i) {
                // asSubclass throws ClassCastException for a class that does not extend Plugin,
                // and that exception is not converted into PluginLoadException.
                plugins.add(Class.forName(
                        pluginList.getJSONObject(i).getString("classpath")
                ).asSubclass(Plugin.class));
            }
            return plugins;
        } catch (JSONException ex) {
            throw new PluginLoadException("Could not parse capacitor.plugins.json as JSON");
        } catch (ClassNotFoundException ex) {
            throw new PluginLoadException("Could not find class by class path: " + ex.getMessage());
        }
    }

    @Override
    public boolean h(CharSequence src, int s, int e, z_2 attrs) {
        // When the span equals the payload string, the low two bits of attrs.c are kept, the value
        // 4 is set and false is returned; for example c = 9 becomes (9 & 3) | 4 = 5.
        if (TextUtils.equals(src.subSequence(s, e), (String) payload)) {
            attrs.c = (attrs.c & 3) | 4;
            return false;
        }
        return true;
    }

    public void notifyUpdate() {
        // Payload must be a y_2.
        y_2 snapshot = (y_2) payload;
        snapshot.d.O();
    }

    @Override
    public WindowInsetsHolder onApplyWindowInsets(View v, WindowInsetsHolder insets) {
        switch (kind) {
            case 15: {
                // CoordinatorLayout variant
                InsetsImpl insetDescriptor = insets.impl;
                CoordinatorLayout coordLayout = ((CoordinatorLayout) payload);
                // Insets equal to the ones already stored skip all work and are returned
                // unchanged.
                if (!Objects.equals(coordLayout.n, insets)) {
                    coordLayout.n = insets;
                    // A top system inset larger than zero, or a background, keeps drawing enabled;
                    // with neither, setWillNotDraw(true) is applied.
                    boolean hasTopInset = insets.getSystemWindowInsetTop() > 0;
                    coordLayout.o = hasTopInset;
                    coordLayout.setWillNotDraw(!hasTopInset && coordLayout.getBackground() == null);

                    // Consumed insets are not dispatched to children, but layout is still
                    // requested below.
                    if (!insetDescriptor.isConsumed()) {
                        int childCount = coordLayout.getChildCount();
                        for (int ci = 0; ci < childCount; ci++) {
                            View child = coordLayout.getChildAt(ci);
                            ChildParams params = (ChildParams) child.getLayoutParams();
                            // Each fitting child's behavior gets the insets left by the one before.
                            if (child.getFitsSystemWindows() && params.behavior != null) {
                                insets = params.behavior.onApplyWindowInsets(coordLayout, child, insets);
                                // Once a behavior consumes the insets, the remaining children get
                                // none.
                                if (insets.impl.isConsumed()) break;
                            }
                        }
                    }
                    coordLayout.requestLayout();
                }
                // Returns the insets as left by the last behavior that handled them, which may
                // differ from the argument.
                return insets;
            }
            default: {
                // BottomSheetDialog variant
                SheetDialog dialog = (SheetDialog) payload;
                EdgeToEdgeCallback existing = dialog.edgeToEdgeCallback;
                // The old callback is removed before a new one is built from the fresh insets, so
                // repeated inset dispatches do not stack callbacks on the behavior.
                if (existing != null) dialog.behavior.W.remove(existing);
                EdgeToEdgeCallback callback = new EdgeToEdgeCallback(dialog.container, insets);
                dialog.edgeToEdgeCallback = callback;
                callback.setWindow(dialog.getWindow());
                BottomSheetBehavior behavior = dialog.behavior;
                EdgeToEdgeCallback newCallback = dialog.edgeToEdgeCallback;
                ArrayList callbacks = behavior.W;
                // The contains check guards against adding the same callback twice.
                if (!callbacks.contains(newCallback)) {
                    callbacks.add(newCallback);
                }
                return insets;
            }
        }
    }

    // Moves the view out of sight in the swipe direction
    @Override
    public boolean dismissView(View view) {
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) payload;
        // When the check fails the view is left untouched and false is returned.
        if (behavior.v(view)) {
            boolean rtl = view.getLayoutDirection() == 1;
            int swipeDir = behavior.d;
            // Example: width 300 and LTR layout; swipeDir 1 gives an offset of -300, and swipeDir
            // 0 gives +300; swipeDir 0 in RTL gives -300, and any other swipeDir value gives
            // +width.
            boolean toRight = (swipeDir == 0 && rtl) || (swipeDir == 1 && !rtl);
            int width = view.getWidth();
            view.offsetLeftAndRight(toRight ? -width : width);
            // Alpha 0 hides the view in place after the shift.
            view.setAlpha(0f);
            // The owner completes the dismissal from its listener.
            if (behavior.listener != null) behavior.listener.onDismiss(view);
            return true;
        }
        return false;
    }

    public ListenerAdapter(int kind) {
        this.kind = kind;
        switch (kind) {
            case 11:
                // Kind 11 gets an identity-based set, so two equal but distinct objects are both
                // kept; hasEntries reads this set.
                payload = Collections.newSetFromMap(new IdentityHashMap());
                break;
            case 27:
                // Kind 27 leaves payload null.
                break;
            default:
                // Other kinds get an access-ordered LinkedHashMap, so iteration runs from least to
                // most recently accessed entry.
                payload = new LinkedHashMap(0, 0.75f, true);
                break;
        }
    }

    public ListenerAdapter(Initializer[] initializers) {
        kind = 17;
        // The array is checked before it is stored, and c later scans it on each call.
        Nulls.checkParameter("initializers", initializers);
        payload = initializers;
    }

    public ListenerAdapter(TextView textView) {
        kind = 13;
        payload = new TextViewHelper(textView);
    }

    public ListenerAdapter(EditText editText) {
        kind = 12;
        payload = new androidx.emoji2.text.q_2(editText);
    }

    public ListenerAdapter(Uri content, ClipDescription description, Uri linkUri) {
        kind = 1;
        // API 25 and later use ContentInfoApi25, and older levels use ContentInfoLegacy.
        if (Build.VERSION.SDK_INT >= 25) {
            payload = new ContentInfoApi25(content, description, linkUri);
        } else {
            payload = new ContentInfoLegacy(content, description, linkUri);
        }
    }
}
