package com.pelbenia.hookscan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Holds a code and content whose meaning depends on the constructor used. Calling a method built
 * for a different content type throws ClassCastException.
 */
public final class TypedHolder implements z0.o_2 {
  public Object content; public int code;
  public TypedHolder(int status, JSONObject body) { code=status; content=body; }
  /**
   * Removes and returns the pair for key, or null if it is absent. It is synchronized so two
   * callers on one instance cannot both take the same pair.
   */
  public synchronized Pair takePair(int key) {
    Pair r=(Pair)((SparseArray)content).get(key); ((SparseArray)content).remove(key); return r;
  }
  /**
   * Valid only with the bottom-sheet constructor. It reports the event handled every time.
   */
  @Override public boolean e(android.view.View view) {
    ((com.google.android.material.bottomsheet.BottomSheetBehavior)content)
        .H(code);
    return true;
  }
  public TypedHolder() {}

    public TypedHolder(Serializable serializable) {
        this.code = 0;
        this.content = serializable;
    }

    public TypedHolder(Context context) {
        int resid = h.f_2.g(context, 0);
        Context themed = new ContextThemeWrapper(context, h.f_2.g(context, resid));
        this.content = new h.b_2(themed);
        // code keeps the resolved theme id, which buildDialog passes to the dialog.
        this.code = resid;
    }

    public TypedHolder(com.google.android.material.bottomsheet.BottomSheetBehavior bh, int expected) {
        this.content = bh;
        this.code = expected;
    }

   public h.f_2 buildDialog() {
        h.f_2 dialog = new h.f_2(((h.b_2) this.content).a, this.code);
        h.e_2 controller = dialog.f;
        h.b_2 params = (h.b_2) this.content;

        View view = params.e;
        // A custom title view takes precedence, and the title text and icon are then ignored.
        if (view != null) {
            controller.n = view;
        } else {
            CharSequence charSequence = params.d;
            if (charSequence != null) {
                controller.d = charSequence;
                TextView textView = controller.l;
                if (textView != null) {
                    textView.setText(charSequence);
                }
                controller.c.setTitle(charSequence);
            }

            Drawable drawable = params.c;
            if (drawable != null) {
                controller.j = drawable;
                ImageView imageView = controller.k;
                if (imageView != null) {
                    imageView.setVisibility(0);
                    controller.k.setImageDrawable(drawable);
                }
            }
        }

        if (params.g != null) {
            AlertController$RecycleListView listView = (AlertController$RecycleListView) params.b.inflate(controller.r, null);
            int choiceLayout = params.i ? controller.s : controller.t;

            Object obj = params.g;
            if (obj == null) {
                obj = new h.d_2(params.a, choiceLayout, android.R.id.text1, null);
            }
            controller.o = (ListAdapter) obj;
            controller.p = params.j;
            if (params.h != null) {
                listView.setOnItemClickListener(new h.a_2(params, controller));
            }
            if (params.i) {
                // 1 is ListView.CHOICE_MODE_SINGLE.
                listView.setChoiceMode(1);
            }
            controller.e = listView;
        }

        // Every build resets these: the dialog is cancelable by back and by outside touch, with no
        // cancel or dismiss listener. A key listener is added only if one was set.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(null);
        dialog.setOnDismissListener(null);

        l.n_2 keyListener = params.f;
        if (keyListener != null) {
            dialog.setOnKeyListener(keyListener);
        }

        return dialog;
    }
}
