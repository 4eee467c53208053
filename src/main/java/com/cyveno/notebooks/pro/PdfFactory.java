package com.cyveno.notebooks.pro;

import android.content.Context;

import java.util.ArrayList;

// PLACEHOLDER: to be written by its issue.
public class PdfFactory {
	public interface PDFCreationListener {
		void onProgress(String message);
	}

	public void setPDFCreationListener(PDFCreationListener listener) {
	}

	public boolean createPDF(Context context, String title, String content, ArrayList<String> attachments, StringBuffer out) {
		return false;
	}

	public boolean createPDF(Context context, String title, ArrayList<Page> pages, StringBuffer out) {
		return false;
	}
}
