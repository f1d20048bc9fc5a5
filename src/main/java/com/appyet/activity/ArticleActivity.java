/*
 * Shows one item from its launch intent: the "Title" extra as plain text and the "Content" extra
 * rendered from HTML in compact mode.
 */
package com.appyet.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import net.i_Favorites.TVnews.R;

/**
 * The article screen: an item's title and content.
 */
public class ArticleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("Title"));
        // A missing "Content" extra leaves the body empty instead of passing null to
        // Html.fromHtml.
        String content = getIntent().getStringExtra("Content");
        ((TextView) findViewById(R.id.content)).setText(content == null ? "" : Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));
    }
}
