package com.cyveno.notebooks.pro;

// PLACEHOLDER: to be written by its issue.
public class PasswordEntryActivity extends BaseActivity {
}
