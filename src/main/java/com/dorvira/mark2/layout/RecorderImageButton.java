/*
 * Compound button that inflates an image-and-text layout into this LinearLayout and fills it from
 * the text and image attributes given in XML.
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
 * レコードボタン
 * 
 *
 */
public class RecorderImageButton extends LinearLayout {
  
  public RecorderImageButton(Context context) {
    super(context);
  }
  
  /**
   * Only this constructor, the one the layout inflater calls for XML tags, builds the child views;
   * the other two leave the layout empty.
   */
  public RecorderImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.button_recorder_image, this);
    
    TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextImageButton, 0, 0);
    // Index 1 is the image resource and index 0 the text; a missing image gives id 0.
    int imageId = ta.getResourceId(1, 0);
    String text = ta.getString(0);
    ta.recycle();
    
    ImageView imageView = (ImageView) view.findViewById(R.id.image);
    imageView.setImageResource(imageId);
    
    TextView textView = (TextView) view.findViewById(R.id.text);
    textView.setText(text);
	}
  
  public RecorderImageButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
