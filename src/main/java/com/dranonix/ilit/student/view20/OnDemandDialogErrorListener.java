/*
 * Handles the buttons of the error dialog shown for on-demand requests. Yes and cancel only
 * dismiss the activity's dialog. OK also reloads the page of the selected bottom bar tab, reading
 * the tab views, URLs and web view directly from the activity's fields.
 */
package com.dranonix.ilit.student.view20;

import android.view.View;

import com.dranonix.ilit.subview.ILITCustomDialogError;

class OnDemandDialogErrorListener implements  ILITCustomDialogError.ILITCustomDialogErrorListener{
		final ILITStudentActivity.OnDemandHandler handler;
		private final ILITStudentActivity studentActivity;

		OnDemandDialogErrorListener(ILITStudentActivity.OnDemandHandler onDemandHandler,ILITStudentActivity iltStudentActivity) {
			this.handler = onDemandHandler;
			studentActivity = iltStudentActivity;
		}

		@Override
		public void OnAlertYesButtonClicked(int yesButtonMessageType) {
			// Guarded because the activity may hold no dialog by the time a button is handled.
			if (studentActivity.alertDialog != null) {
				studentActivity.alertDialog.dismiss();
			}
		}

		@Override
		public void OnAlertOkButtonClicked(int okButtonMessageType) {
			if (studentActivity.alertDialog != null) {
				studentActivity.alertDialog.dismiss();
			}
			
				// reload the page of the selected bottom bar tab
				if (studentActivity.bottomBarLibrary.isSelected()) {
					studentActivity.webView.loadWebPage(studentActivity.libraryURL);
					studentActivity.bottomBarContainer.setVisibility(View.VISIBLE);
				} else if (studentActivity.bottomBarDashboard.isSelected()) {
					studentActivity.webView.loadWebPage(studentActivity.dashboardURL);
					studentActivity.bottomBarContainer.setVisibility(View.VISIBLE);
				} else if (studentActivity.bottomBarNotebooks.isSelected()) {
					studentActivity.webView.loadWebPage(studentActivity.notebookurl);
					studentActivity.bottomBarContainer.setVisibility(View.VISIBLE);
				} else if (studentActivity.bottomBarAssignments.isSelected()) {
					studentActivity.webView.loadWebPage(studentActivity.assignmentURL);
					studentActivity.bottomBarContainer.setVisibility(View.VISIBLE);
				} else if (studentActivity.bottomBarStar.isSelected()) {
					studentActivity.webView.loadWebPage(studentActivity.connectUrl);
					studentActivity.bottomBarStar.setVisibility(View.VISIBLE);
				}
		}

		@Override
		public void OnAlertCancelButtonClicked(int cancelButtonMessageType) {
			if (studentActivity.alertDialog != null) {
				studentActivity.alertDialog.dismiss();
			}
		}
		
	}
