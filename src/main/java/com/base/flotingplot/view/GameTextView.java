/*
 * A TextView that, while being constructed, tries to load a typeface from a fixed asset path and
 * apply it. If loading fails, the view keeps whatever typeface it already has. Every constructor
 * chains into the three-argument one, so each instance loads the font file again.
 */
package com.base.flotingplot.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

public class GameTextView extends TextView {
  public static ChangeQuickRedirect changeQuickRedirect;
  public GameTextView(Context context) {
    this(context,null);
  }

  public GameTextView(Context context, AttributeSet attrs) {
    this(context,attrs,0);
  }

  public GameTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Runs after super, so a typeface that comes from XML attributes is replaced whenever the
    // asset loads.
    setTextViewTypefaceFromAssets("translate/game_fonts.otf");
  }

  private Typeface loadFontsFromAssets(Context context, String fontResPath) {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, fontResPath}, this, "com.base.flotingplot.view.GameTextView", false, 10000302, new Class[]{Context.class, String.class}, Typeface.class);
    if (proxyResult.isSupported) {
      return (Typeface) proxyResult.result;
    }
    try {
      // A missing or unreadable asset throws here, and the exception is turned into null.
      return Typeface.createFromAsset(context.getAssets(), fontResPath);
    } catch (Throwable e) {
      return null;
    }
  }

  private void setTextViewTypefaceFromAssets(String path) {
    PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{path}, this, "com.base.flotingplot.view.GameTextView", false, 10000303, new Class[]{String.class}, Void.TYPE);
    if (proxyResult.isSupported) {
      return;
    }

    Typeface t = loadFontsFromAssets(getContext(), path);
    // A null result leaves the current typeface unchanged.
    if (t != null) {
      this.setTypeface(t);
    }
  }
}
