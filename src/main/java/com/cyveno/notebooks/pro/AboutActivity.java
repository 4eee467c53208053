package com.cyveno.notebooks.pro;

// PLACEHOLDER: to be written by its issue.
public class AboutActivity extends BaseActivity {
}
