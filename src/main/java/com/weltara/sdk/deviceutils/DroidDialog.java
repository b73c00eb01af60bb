/*
 * Shows a full-width log viewer dialog with a close view and a delete view. After a YES
 * confirmation, the delete view empties the log file. Builder collects the context, the text and
 * the cancel flags. Its readFile loads a file's text and stores the path in a static field that
 * the delete handler reads later. Builder.show builds a DroidDialog, whose constructor shows the
 * dialog at once and records it in another static field. Both fields are static, so only the
 * latest dialog and the latest file read are tracked.
 */
package com.weltara.sdk.deviceutils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltara.sdk.mufsdk.R;
import com.weltara.sdk.tools.ActivityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DroidDialog
{
    public Dialog dialog = null;

    /**
     * Set in the constructor. Cleared by the close view and by dismiss().
     */
    public static Dialog mStaticCurrentDialog = null;

    /**
     * Set by Builder.readFile. The delete handler acts on whichever path was read last, even if a
     * different dialog is showing.
     */
    public static String mStaticLogFilePath = "";

    public DroidDialog(final Builder builder)
    {
        // A failure during inflation or setup is swallowed without any log. The dialog may then be
        // null or only partly set up, and it is not shown.
        try
        {
            dialog = new Dialog(builder.context);
            mStaticCurrentDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = LayoutInflater.from(builder.context).inflate(R.layout.layout_dialog, null);
            dialog.setContentView(contentView);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // The window's current attributes are copied first, so only width, height and gravity
            // change.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            TextView closelogview = contentView.findViewById(R.id.closelogview);
            closelogview.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.dismiss();
                    mStaticCurrentDialog = null;
                }
            });

            TextView deletefile = contentView.findViewById(R.id.deletefile);
            deletefile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        AlertDialog alertDialog = new AlertDialog.Builder(ActivityUtil.getInstance().getCurrentActivity())
                                .setTitle("DELETE")
                                .setMessage("Are u sure to delete the log file?")
                                .setPositiveButton("YES",
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                                // Writing an empty string truncates the file, and a
                                                // missing file is created. The text already shown in
                                                // the dialog is not refreshed.
                                                File file = new File(mStaticLogFilePath);
                                                try
                                                {
                                                    if (!file.exists()) {
                                                        file.createNewFile();
                                                    }
                                                    FileWriter writer = new FileWriter(file);
                                                    writer.write("");
                                                    writer.flush();
                                                    writer.close();
                                                }
                                                catch (IOException e)
                                                {
                                                    e.printStackTrace();
                                                }
                                            }
                                        })
                                .setNegativeButton("NO",
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which)
                                            {
                                            }
                                        })
                                .create();
                        alertDialog.show();
                    }
                    catch (Throwable t)
                    {

                    }
                }
            });

            RelativeLayout topLayout = contentView.findViewById(R.id.topLayout);
            topLayout.setBackgroundColor(Color.rgb(230,230,230));

            RelativeLayout bottomLayout = contentView.findViewById(R.id.bottomLayout);
            bottomLayout.setBackgroundColor(Color.rgb(230,230,230));

            TextView textViewContent = contentView.findViewById(R.id.txtContent);
            // If content was never set, it holds the placeholder from the Builder constructor.
            // Null or empty content hides the text view.
            if (TextUtils.isEmpty(builder.content)) {
                textViewContent.setVisibility(View.GONE);
            } else {
                textViewContent.setVisibility(View.VISIBLE);
                textViewContent.setText(builder.content);
            }

            // By default, the back button cancels the dialog and a touch outside does not.
            dialog.setCancelable(builder.isCancelable);
            dialog.setCanceledOnTouchOutside(builder.isCancelableTouchOutside);
            dialog.show();
        }
        catch (Throwable t)
        {

        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        mStaticCurrentDialog = null;
    }

    public static class Builder {
        private Context context;
        private String content;

        private boolean isCancelable = true;
        private boolean isCancelableTouchOutside = false;

        public Builder(Context context) {
            this.content = "Content Description";
            this.context = context;
        }

        public DroidDialog show() {
            return new DroidDialog(this);
        }

        public Builder content(String val) {
            this.content = val;
            return this;
        }

        /**
         * Adds '\n' after each line read, then pads the text to at least 31 newlines. For a
         * 10-line file, index goes from 10 to 31, adding 21 blank lines. An empty file becomes 31
         * newlines. On an IOException, the content is the exception message, and the path is still
         * recorded.
         */
        public Builder readFile(String path)  {
            mStaticLogFilePath = path;

            File file = new File(path);

            StringBuilder build = new StringBuilder();

            String temp;
            int index =0;
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                while ((temp = reader.readLine()) != null) {
                    build.append(temp);
                    build.append('\n');
                    index += 1;
                }
                reader.close();
                if (index <=30) {
                    while (index <= 30) {
                        build.append('\n');
                        index += 1;
                    }
                }
                this.content = build.toString();
            }catch (IOException e) {
                this.content = e.getMessage();
            }
            return this;
        }
        public Builder cancelable(boolean flag, boolean canceledOnTouchOutside) {
            this.isCancelable = flag;
            this.isCancelableTouchOutside = canceledOnTouchOutside;
            return this;
        }
    }
}
