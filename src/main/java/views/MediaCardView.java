/*
 * A card view that inflates media_card_view into itself and looks up its children once, in the
 * constructor. The setters then change only the text, sizes, drawables and visibility of those
 * views. Hiding always uses GONE, so a hidden badge or text line gives up its space in the layout.
 */
package views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvano.android.danimestb.R;

/**
 * A content card: the picture with its badges (downloaded, anime song, pre-release), then the
 * title and the content lines. The info area and the picture carry the ids info_field and
 * main_image, whose backgrounds the presenters colour.
 */
public class MediaCardView extends LinearLayout {
    private final ImageView mainImage;
    private final TextView titleText;
    private final TextView contentText;
    private final ImageView extraBadge;
    private final View badgeArea;
    private final View primaryBadge;
    private final View secondaryBadge;
    private final View preReleaseBadge;

    public MediaCardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Passing this as the root attaches the inflated children here, which the lookups below
        // depend on; an id missing from the layout leaves its field null, and its setter would
        // then throw NullPointerException.
        LayoutInflater.from(context).inflate(R.layout.media_card_view, this);
        mainImage = findViewById(R.id.main_image);
        titleText = findViewById(R.id.title_text);
        contentText = findViewById(R.id.content_text);
        extraBadge = findViewById(R.id.extra_badge);
        badgeArea = findViewById(R.id.badge_area);
        primaryBadge = findViewById(R.id.badge_primary);
        secondaryBadge = findViewById(R.id.badge_secondary);
        preReleaseBadge = findViewById(R.id.badge_pre_release);
    }

    public void setTitleText(CharSequence text) {
        titleText.setText(text);
    }

    public void setContentText(CharSequence text) {
        contentText.setText(text);
    }

    /** Lines of content text shown; 0 or less hides it. */
    public void setContentLines(int lines) {
        // Checked before setMaxLines, so 0 or a negative count never reaches it. For example,
        // setContentLines(2) shows at most two lines, while setContentLines(0) hides the text and
        // keeps the earlier limit.
        contentText.setVisibility(lines > 0 ? View.VISIBLE : View.GONE);
        if (lines > 0) {
            contentText.setMaxLines(lines);
        }
    }

    public void setMainImageDimensions(int width, int height) {
        // The view's layout params are changed in place and then set back, because setLayoutParams
        // is what requests a new layout.
        ViewGroup.LayoutParams params = mainImage.getLayoutParams();
        params.width = width;
        params.height = height;
        mainImage.setLayoutParams(params);
        // the text below is as wide as the picture
        titleText.setMaxWidth(width);
        contentText.setMaxWidth(width);
    }

    public void setMainImage(Drawable drawable) {
        mainImage.setImageDrawable(drawable);
    }

    public ImageView getMainImageView() {
        return mainImage;
    }

    public void setBadgeImage(Drawable drawable) {
        extraBadge.setImageDrawable(drawable);
        // A null drawable hides the badge instead of leaving an empty slot.
        extraBadge.setVisibility(drawable == null ? View.GONE : View.VISIBLE);
    }

    public void setExtrasVisible(boolean visible) {
        badgeArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPrimaryBadgeVisible(boolean visible) {
        primaryBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSecondaryBadgeVisible(boolean visible) {
        secondaryBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setPreReleaseBadgeVisible(boolean visible) {
        preReleaseBadge.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
