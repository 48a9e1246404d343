/*
 * Share button built like the recorder button: it inflates an image-and-text layout from XML
 * attributes, hides the image when none is given, and dims itself to half opacity whenever it is
 * disabled.
 */
package com.dorvira.mark2.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvira.mark2.R;

/**
 * 共有ボタン
 * 
 */
public class ShareButton extends LinearLayout {
  
  public ShareButton(Context context) {
    super(context);
  }
  
  public ShareButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing this as root attaches the inflated children directly to the button.
    View view = inflater.inflate(R.layout.share_button, this);
    
    TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextImageButton, 0, 0);
    int imageId = ta.getResourceId(1, 0);
    String text = ta.getString(0);
    ta.recycle();
    
    ImageView imageView = (ImageView) view.findViewById(R.id.image);
    // getResourceId returns the default 0 when the attribute is absent, so the image view is then
    // removed from layout instead.
    if (imageId > 0) {
      imageView.setImageResource(imageId);
    } else {
      imageView.setVisibility(GONE);
    }
    TextView textView = (TextView) view.findViewById(R.id.text);
    textView.setText(text);
  }
  
  public ShareButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    setAlpha(enabled ? 1f : 0.5f);
  }
}
