/*
 * Shows one survey or poll question to a student and sends the chosen option to the server.
 * setQuestion must run first: it stores the class status and parses the question from its action
 * data. setVisibility(VISIBLE) then turns that question into a label, the question text and one
 * CustomRow per answer, with dividers between the rows. Picking a row, by tap or through
 * onRowSelected, sets status_flag and puts the option letter in answer. The submit button sends
 * that letter and, once the call reports back, locks the rows and swaps the button for the bottom
 * bar.
 */
package com.dranonix.ilit.student.view20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranonix.ilit.core.ActionTypes;
import com.dranonix.ilit.core.Answer;
import com.dranonix.ilit.core.Buzz;
import com.dranonix.ilit.core.SurveyQuestion;
import com.dranonix.ilit.core.SurveyTypes;
import com.dranonix.ilit.network.callservice.CallWebAPI;
import com.dranonix.ilit.network.callservice.ClassStatus;
import com.dranonix.ilit.network.callservice.DoWork;
import com.dranonix.ilit.subview.ILITCustomRadioButton;
import com.dranonix.ilit.subview.ILITCustomDialogError;
import com.dranonix.ilit.subview.ILITTextView;
import com.dranonix.ilit.utility.ILITEventLogger;
import com.dranonix.ilit.utility.VerbIDs;
import com.dranonix.myeld.student.viewbts2017.R;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ILITStudentQuizView2 extends RelativeLayout implements
		CustomRow.OnRadioButtonChangeListner {
	private boolean flag = false;

	private Context context;
	private SurveyQuestion surveyQuestion;
	private Buzz buzz;
	private ILITStudentApplication myApp;
	private ClassStatus classStatus = null;
	private LayoutInflater inflater;

	private TextView titleBarID;

	private ILITTextView stu_flipQuizQuestionLabelTVId;
	private ILITTextView stu_flipQuizQuestionTVId;
	private RelativeLayout stu_flip_bottomBarRLId;
	private Button submit;
	/**
	 * Index of the row last reported through onRowSelected; stays -1 until then.
	 */
	int selectedIndex = -1;
	/**
	 * Letter of the chosen option, sent as a one-character string on submit; zero until a row is
	 * picked.
	 */
	char answer = 0x00;
	/**
	 * Holds only the answer rows, in answer order, without the dividers that sit between them in
	 * containerView, so an answer index maps straight to its entry here.
	 */
	ArrayList<CustomRow> customRowList = new ArrayList<CustomRow>();

	/**
	 * Returning true consumes every touch that reaches this layout, so none passes on to the
	 * parent or to views behind it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * The context must be a FragmentActivity whose application is an ILITStudentApplication;
	 * submitting and alerts further cast it to ILITStudentActivity.
	 */
	public ILITStudentQuizView2(Context context) {
		super(context);
		this.context = context;
		myApp = (ILITStudentApplication) ((FragmentActivity) context)
				.getApplication();
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(R.layout.ilit_quiz_view_layout2,
				this);
		stu_flipQuizQuestionLabelTVId = (ILITTextView) view
				.findViewById(R.id.stu_flipQuizQuestionLabelTVId);
		stu_flipQuizQuestionTVId = (ILITTextView) view
				.findViewById(R.id.stu_flipQuizQuestionTVId);
		stu_flip_bottomBarRLId = (RelativeLayout) view
				.findViewById(R.id.stu_flip_bottomBarRLId);
		titleBarID = (TextView) view
				.findViewById(R.id.titleBarID);
		submit = (Button) view
				.findViewById(R.id.submit);
		// The bottom bar stays hidden until a submission has come back.
		stu_flip_bottomBarRLId.setVisibility(View.GONE);
		containerView = (LinearLayout) findViewById(R.id.viewContainerID);
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// status_flag is set only once a row has been picked since the rows were last
				// built, so tapping submit without a choice shows an alert instead of calling the
				// server.
				if (status_flag) {
					final CallWebAPI callWebAPI = new CallWebAPI(myApp);
					callWebAPI.SetSurvey(  (ILITStudentActivity)context, new DoWork() {

						@Override
						public void PostdoWork(Object result) {
							// The callback does not look at result; once the call reports back it
							// logs the attempt and disables every row so the answer can't change.
							ILITEventLogger.getInstance(myApp)
									.setSYSLRSLogPacket(
											VerbIDs.SurveyAttempted, "", "", 0, 0, 
											ILITEventLogger.LOGType.LRS);
							containerView.setClickable(false);
							containerView.setEnabled(false);

							for (int i = 0; i < containerView.getChildCount(); i++) {
								View child = containerView.getChildAt(i);
								child.setClickable(false);
								child.setEnabled(false);
								if (child instanceof CustomRow)
									((CustomRow) child).disableRadioButton();
							}
							status_flag = false;
							submit.setVisibility(View.GONE);
							stu_flip_bottomBarRLId.setVisibility(View.VISIBLE);
						}
					}, ActionTypes.ATTEMPT, SurveyTypes.LessonSurvey,
							myApp.appConstants.lmgperson.getUserID(),
							surveyQuestion.question_id, classStatus.CurrentActionData,
							answer+"",
							myApp.appConstants.lmgperson.getUserRole());
				}
				else{
					((ILITStudentActivity)context).showAlert(context.getString(R.string.survey_option_select), ILITCustomDialogError.ALERT_SIMPLE_MESSAGE);
				}
			}
		});
	}

	/**
	 * CurrentActionData is a JSON object whose QuestionInfo string is itself URL-encoded JSON; it
	 * is decoded and its survey object parsed. A missing key or bad JSON throws JSONException
	 * after surveyQuestion has already been replaced by a new, unparsed instance.
	 */
	public void setQuestion(ClassStatus classData) throws JSONException {
		this.classStatus = classData;
		surveyQuestion = new SurveyQuestion();
		JSONObject jobj = new JSONObject(classData.CurrentActionData);
		surveyQuestion.parseJson(new JSONObject(URLDecoder.decode(jobj
				.getString("QuestionInfo"))).getJSONObject("survey"));
	}

	
	/**
	 * Every call first drops the old rows and the choice flag, so each showing rebuilds the list
	 * from surveyQuestion. Showing needs setQuestion to have run, since classStatus and
	 * surveyQuestion are read here.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Any failure while clearing is swallowed so the visibility change still goes on.
		try {
			customRowList.clear();
			containerView.removeAllViews();
			status_flag=false;
		} catch (Exception e) {
		}

		if (visibility == View.VISIBLE) {
			stu_flip_bottomBarRLId.setVisibility(View.GONE);
			submit.setVisibility(View.VISIBLE);
			// The label, title and button text read Poll when CurrentAction is "AP", and Survey
			// for any other action.
			if (classStatus.CurrentAction.equals("AP")) {
				stu_flipQuizQuestionLabelTVId.setText("Poll");
				titleBarID
				.setText("Poll");
				submit.setText(R.string.submitbtn_poll);
			} else {
				stu_flipQuizQuestionLabelTVId.setText("Survey");
				titleBarID
				.setText("Survey");
				submit.setText(R.string.submitbtn_survey);
			}
			stu_flipQuizQuestionTVId.setText(Html.fromHtml(surveyQuestion.content));
			// i numbers the answers from zero and feeds the row, its letter tag and the divider
			// check.
			int i = 0;
			for (Answer ans : surveyQuestion.answers) {
				CustomRow row = new CustomRow(context);

				row.populateData(ans.answer_text_html, i);
				// the tag holds the option letter as a char code ('a' + index)
				row.setTag(i+97);
				containerView.addView(row);
				customRowList.add(row);

				row.setListener(this);
				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Unchecks every row, skipping dividers, before checking the tapped one,
						// so a single option stays marked.
						for (int i = 0; i < containerView.getChildCount(); i++) {
							View child = containerView.getChildAt(i);
							if (child instanceof CustomRow)
								((CustomRow) child).setRadioButtonStatus(false);
						}
						status_flag = true;

						// Read as a code point, the third row's tag (i = 2) is 99, which becomes
						// 'c'.
						int charCode = (Integer) v.getTag();
						answer = Character.toChars(charCode)[0];
						((CustomRow) v).setRadioButtonStatus(true);
					}
				});

				// Dividers go only between rows. Three answers give row, divider, row, divider,
				// row, which is five children, so the loops over containerView test for CustomRow.
				if (i < surveyQuestion.answers.size() - 1) {
					DividerView seperator = new DividerView(context);
					containerView.addView(seperator);
				}

				i++;
			}
		} else {
			// Hiding clears the rows, the question text and the bottom bar, ready for the next
			// question.
			if (containerView.getChildCount() > 0) {
				try {
					containerView.removeAllViews();
					status_flag=false;
				} catch (Exception e) {
				}
			}
			stu_flipQuizQuestionTVId.setText("");
			stu_flip_bottomBarRLId.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds a radio button for option i: four spaces, the capital letter (i + 65, so 0 gives
	 * 'A'), six spaces, then the answer text with its paragraph and span tags removed. The span
	 * over characters 2 to 7 greys the two spaces before the letter, the letter and the two spaces
	 * after it. If styling throws, the plain text is used. The first option gets the top shape,
	 * the last the bottom shape and the rest the middle one; with a single answer, i = 0 takes the
	 * top shape.
	 */
	private ILITCustomRadioButton populateOption(String opt_str, int i) {
		ILITCustomRadioButton rdbutn = new ILITCustomRadioButton(context);

		String text = "    " + Character.toChars(i + 65)[0] + "      "
				+ opt_str.replace("<p><span>", "").replace("</span>", "").replace("</p>","")   ;
		try {

			SpannableStringBuilder spanText = new SpannableStringBuilder(text);
			BackgroundColorSpan bgcSpan = new BackgroundColorSpan(Color.LTGRAY);
			spanText.setSpan(bgcSpan, 2, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			rdbutn.setText(spanText);
		} catch (Exception ex) {
			rdbutn.setText(text);
		}
		rdbutn.setTag(i+97);
		if (i == 0) {
			rdbutn.setBackgroundResource(R.drawable.top_custom_divider);
		} else if (i == surveyQuestion.answers.size() - 1) {
			rdbutn.setBackgroundResource(R.drawable.btm_custom_divider);
		} else {
			rdbutn.setBackgroundResource(R.drawable.custom_divider);
		}

		return rdbutn;
	}

	/**
	 * Draws the view into a new ARGB_8888 bitmap of its current size. The view must be laid out
	 * first, since a zero width or height makes Bitmap.createBitmap throw.
	 */
	public Bitmap getBitmapFromView(View view) {
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(returnedBitmap);
		view.draw(canvas);
		return returnedBitmap;
	}

	LinearLayout containerView;
	long startDateTime;
	boolean status_flag;

	/**
	 * Called back by a CustomRow. index is looked up in customRowList, so it must be the row's
	 * answer position and not its position in containerView. Like a tap, it marks that row alone
	 * and stores its letter.
	 */
	@Override
	public void onRowSelected(int index) {
		selectedIndex=index;
		status_flag = true;
		for (int i = 0; i < containerView.getChildCount(); i++) {
			View child = containerView.getChildAt(i);
			if (child instanceof CustomRow)
				((CustomRow) child).setRadioButtonStatus(false);
		}
		customRowList.get(index).setRadioButtonStatus(true);
		 int charCode = (Integer)customRowList.get(index).getTag();
		 answer = Character.toChars(charCode)[0];
	}

}
