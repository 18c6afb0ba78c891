package com.drabevia.android.wowtaxi.view.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drabevia.android.rclibrary.model.Question;
import com.drabevia.android.rclibrary.state.AppState;
import com.drabevia.android.rclibrary.util.Constants;
import com.drabevia.android.wowtaxi.R;

import java.util.Vector;

/**
 * Shows the signup survey questions as rows with checkboxes, keeps at most one box checked, and on
 * OK sends the primary key of the checked question.
 */
public class SignupSurveyQuestionDialog extends AlertDialog implements View.OnClickListener 
{
	private Vector<CheckBox> checkBoxes;
    private Vector<Question> questions;
    private Handler handler;
    
    public SignupSurveyQuestionDialog(Context context, Handler handler) 
    {
		super(context);
		
		this.handler = handler;
        // Questions are read once, at construction. The list must be non-null because onCreate
        // calls size() on it.
        questions = AppState.getInstance().getSignupSurveyQuestions();
        
    	// create the list of check boxes
        this.checkBoxes = new Vector<CheckBox>();
	}
    
    @Override
	public void onCreate(Bundle instance) 
	{
		super.onCreate(instance);
        setContentView(R.layout.signup_survey_question_dialog);
        
        Button cancelButton = (Button)findViewById(R.id.cancelButton);
        Button okButton = (Button)findViewById(R.id.okButton);
        
        // OK stays disabled until a row click or a checkbox click selects a question.
        okButton.setEnabled(false);
        
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        
        int numberOfQuestions = questions.size();
        if (numberOfQuestions > 0)
        {
        	// there is at least one question so just display it/them accordingly
        	ViewGroup surveyQuestions = (ViewGroup)findViewById(R.id.surveyQuestionsList);
        	
    		LayoutInflater inflater = LayoutInflater.from(getContext());
    		surveyQuestions.setVisibility(View.VISIBLE);
    		
    		View row;
    		TextView questionStringView;
    		CheckBox checkBox;
    		int ndx;
    		Question question;
    		String questionString;
    		
        	for (ndx = 0; ndx < numberOfQuestions; ++ndx)
        	{
        		// create a new row for the question
        		row = inflater.inflate(R.layout.survey_question_item, surveyQuestions, false);
        		
        		// get the views within the row
            	questionStringView = (TextView) row.findViewById(R.id.surveyQuestion);
            	checkBox = (CheckBox) row.findViewById(R.id.surveyCheckbox);
            	
            	checkBox.setOnClickListener(this);
            	// A checkbox's position in checkBoxes equals its question's index and its row's
            	// id.
            	checkBoxes.add(ndx, checkBox);
            	
            	// set the question
            	question = questions.elementAt(ndx);
            	questionString = question.getQuestion();
            	
            	// set the question text
            	questionStringView.setText(questionString);
            	
            	// set the id of the row to be the index of the question
            	row.setId(ndx);
            	
            	// set the click listener for the row
            	row.setOnClickListener(this);
            	
            	// add the row to the container
            	surveyQuestions.addView(row);
        	}
        }
    }
    
    @Override
    public void onClick(View view)
    {
    	switch (view.getId())
    	{
    		case R.id.cancelButton:
    			dismiss();
    			break;
    			
    		case R.id.okButton:
    		{
                // get the container of all the rating questions
                ViewGroup ratingQuestions = (ViewGroup)findViewById(R.id.surveyQuestionsList);
                // get the number of rows
                int count = ratingQuestions.getChildCount();
                // Replaced by the id of the checked row. OK is enabled only while a box is
                // checked.
                int ndx = 1;
                
                // for each one in the list
                for (int i = 0; i < count; i++)
                {
                    // get the current row checking to make sure it is a row
                    View v = ratingQuestions.getChildAt(i);
                    // Non-row children of the container are skipped.
                    if (!(v instanceof ViewGroup)) continue;

                    // get the checkbox
                    CheckBox cb = (CheckBox) (((ViewGroup) v).findViewById(R.id.surveyCheckbox));
                    if (cb != null && cb.isChecked())
                    {
                        // The row id is the question index, so it indexes questions directly. If
                        // several boxes were checked, the last one would win.
                        ndx = v.getId();
                    }
                }
                
                // get the question
                Question question = questions.get(ndx);
                
                // send the primary key of the selected question to the handler
                Message message = handler.obtainMessage(Constants.message_SendSignupSurveyCommand, question.getPK());
                handler.sendMessage(message);
                
    			// dismiss the dialog after the message has been sent to the handler
    			dismiss();
    			
    			break;
    		}
    		// Clicking a checkbox clears every other box. OK follows the clicked box's new state,
    		// so unchecking it disables OK.
    		case R.id.surveyCheckbox:
    		{
    			for(CheckBox cb : checkBoxes)
    			{
    				if ((CheckBox)view == cb)
    				{
    					findViewById(R.id.okButton).setEnabled(((CheckBox)view).isChecked());
    				}
    				else
    				{
	            		cb.setChecked(false);
    				}
    			}
    			
    			break;
    		}
    	}
        // get the container of all the rating questions
        ViewGroup ratingQuestions = (ViewGroup)findViewById(R.id.surveyQuestionsList);
        // get the number of rows
        int count = ratingQuestions.getChildCount();
        
        // for each one in the list
        for (int i = 0; i < count; i++)
        {
            // get the current row checking to make sure it is a row
            View v = ratingQuestions.getChildAt(i);
            // Runs after the switch for every click. Only a row click matches, so button and
            // checkbox clicks fall through this loop.
            if (!(v instanceof ViewGroup)) continue;

            // if the row was clicked
            if (v == view)
            {
            	// uncheck all boxes first
                for(CheckBox cb : checkBoxes)
                {
            		// checkBoxes.get(i) uses the child position, which equals the question index
            		// only while the rows are the container's only children.
            		cb.setChecked(false);
                }
                
                // get the checkbox
            	CheckBox cb = checkBoxes.get(i);
            	// set it as checked
            	cb.setChecked(true);
            	
            	// enable the okButton
            	findViewById(R.id.okButton).setEnabled(true);
            	
            	// return because the method is done now
    			return;            }
        }
    }
}
