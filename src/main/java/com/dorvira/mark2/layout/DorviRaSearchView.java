/*
 * Search view that remembers its text across collapse and expand: collapsing stores the current
 * query in a field, and the next expand writes it back without submitting it; the field starts
 * empty, so the first expand shows no text.
 */
package com.dorvira.mark2.layout;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

public class DorviRaSearchView extends SearchView {

  public DorviRaSearchView(Context context) {
    super(context);
  }
  
  public DorviRaSearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  public DorviRaSearchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  /**
   * 前回の検索文字列
   */
  private String mQuery = "";
  
  @Override
  public void onActionViewExpanded() {
    super.onActionViewExpanded();
    // 前回の問い合わせテキストを呼び出す
    setQuery(mQuery, false);
  }
  
  @Override
  public void onActionViewCollapsed() {
    // 問い合わせテキストを保存する
    mQuery = getQuery().toString();
    // The query is read before this call, which resets the view's text.
    super.onActionViewCollapsed();
  }
}
