/*
 * Shows a picked image with a remove button and an action button, and reports taps to an
 * ImageAttachmentListener. A three-value state decides the action button's label and what onAction
 * receives. setImagePath loads the bitmap and moves a post-send view back to pre-send. A listener
 * must be set before either button is tapped, because onClick calls it without a null check. The
 * constructor never calls setState, so the button keeps the layout's own label until setState is
 * first called.
 */
package com.helpshift.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.helpshift.ResourceIds;
import com.helpshift.util.ImageUtils;

public class ImageAttachmentView extends RelativeLayout implements View.OnClickListener {

    private ImageView imageView;

    private Button actionButton;

    // State tracks which phase the view is in.
    private int state = STATE_REPLY_WINDOW;

    /**
     * setState accepts any int; a value other than these three gets the reply label and is treated
     * like the reply window in onClick.
     */
    private static final int STATE_REPLY_WINDOW = 0;
    private static final int STATE_PRE_SEND = 1;
    private static final int STATE_POST_SEND = 2;

    private String imagePath;

    public ImageAttachmentView(final Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(final Context context) {
        inflate(context, ResourceIds.layout.image_attachment_view, this);

        imageView = (ImageView) findViewById(ResourceIds.id.attachment_image);
        Button removeButton = (Button) findViewById(ResourceIds.id.attachment_remove_button);
        actionButton = (Button) findViewById(ResourceIds.id.attachment_action_button);

        removeButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if(viewId == ResourceIds.id.attachment_remove_button) {
            listener.onRemove();
        } else if(viewId == ResourceIds.id.attachment_action_button) {
            // Only the post-send state passes an empty string instead of the path. Reply-window,
            // pre-send and any unknown state pass imagePath, which is still null if setImagePath
            // was never called.
            switch(state) {
                case STATE_POST_SEND: {
                    listener.onAction("");
                    break;
                }
                case STATE_REPLY_WINDOW:
                case STATE_PRE_SEND:
                default: {
                    listener.onAction(imagePath);
                }
            }
        }
    }

    public interface ImageAttachmentListener {
        void onRemove();
        void onAction(String filePath);
    }

    private ImageAttachmentListener listener;

    public void setListener(final ImageAttachmentListener listener) {
        this.listener = listener;
    }

    public void setImagePath(final String path) {
        this.imagePath = path;
        Bitmap bitmap = ImageUtils.getBitmap(path, -1);
        imageView.setImageBitmap(bitmap);
        // Only post-send is reset: state 2 becomes 1 and the button is relabelled, while states 0
        // and 1 stay as they are.
        if(state == STATE_POST_SEND) {
            // A new image moves the view back to the pre-send state.
            setState(STATE_PRE_SEND);
        }
    }

    public void setState(final int state) {
        this.state = state;
        switch(state) {
            case STATE_PRE_SEND: {
                actionButton.setText(getContext().getString(ResourceIds.string.attachment_action_pre_send));
                break;
            }
            case STATE_POST_SEND: {
                actionButton.setText(getContext().getString(ResourceIds.string.attachment_action_post_send));
                break;
            }
            case STATE_REPLY_WINDOW:
            default: {
                actionButton.setText(getContext().getString(ResourceIds.string.attachment_action_reply));
            }
        }
    }

}
