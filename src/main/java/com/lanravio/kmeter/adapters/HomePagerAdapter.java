/*
 * Feeds a ViewPager one page per exercise. Each page shows a label, an optional add icon and an
 * exercise image loaded with Picasso. instantiateItem inflates view_fragment_image, fills it from
 * the model at that position, adds it to the container and returns the page view itself as the
 * page key. destroyItem and isViewFromObject rely on that key: they remove and compare the same
 * view.
 */
package com.lanravio.kmeter.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravio.kmeter.R;
import com.lanravio.kmeter.model.ExerciseModel;
import com.lanravio.kmeter.utils.RoundedTransformation;
import com.lanravio.kmeter.webservices.APICalling;
import com.squareup.picasso.Picasso;

import java.util.List;

public class HomePagerAdapter extends PagerAdapter {

  private Context mContext;
  private List<ExerciseModel> exerciseList;

  public HomePagerAdapter(Context context, List<ExerciseModel> exerciseList) {
      this.mContext = context;
      this.exerciseList = exerciseList;
  }

  @NonNull
  @Override
  public Object instantiateItem(@NonNull ViewGroup collection, int position) {

      LayoutInflater inflater = LayoutInflater.from(mContext);
      ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.view_fragment_image, collection, false);

      TextView tvLabel = (TextView) layout.findViewById(R.id.tvLabel);
      ImageView imageAdd = (ImageView) layout.findViewById(R.id.imageAdd);
      ImageView imageExercise = (ImageView) layout.findViewById(R.id.imageExercise);

      ExerciseModel model = exerciseList.get(position);

      // Normal titles get the image_of string as a prefix. For example, a title "Squat" shows as
      // image_of + " Squat". A null or empty title leaves the label as it was inflated.
      if (model.getTitle() != null && model.getTitle().length() > 0) {
        tvLabel.setText(String.valueOf(mContext.getString(R.string.image_of) + " " + model.getTitle()));
      }

      // The two placeholder titles replace the prefixed label and show on their own, so this check
      // has to come after the prefixing step.
      if (model.getTitle() != null && (model.getTitle().equals(mContext.getString(R.string.dummy_comment)) || model.getTitle().equals(mContext.getString(R.string.add_custom_exercise)))) {
        tvLabel.setText(model.getTitle());
      }

      imageAdd.setVisibility(View.GONE);
      // Calling equals on the resource string keeps a null title from throwing.
      if (mContext.getString(R.string.add_custom_exercise).equals(model.getTitle())) {
        imageAdd.setVisibility(View.VISIBLE);
      }

      // Hidden first and shown only when a logo name exists; the placeholder and error images are
      // both default_image.
      imageExercise.setVisibility(View.GONE);
      if (model.getLogo() != null && model.getLogo().length() > 0) {
        imageExercise.setVisibility(View.VISIBLE);
        Picasso.get().load(APICalling.getExerciseImageUrl(model.getLogo())).placeholder(R.drawable.default_image).error(R.drawable.default_image).transform(new RoundedTransformation(17, 4)).into(imageExercise);
      }

      collection.addView(layout);
      return layout;
  }

  @Override
  public void destroyItem(@NonNull ViewGroup collection, int position, @NonNull Object view) {
      collection.removeView((View) view);
  }

  @Override
  public int getCount() {
      return exerciseList.size();
  }

  @Override
  public CharSequence getPageTitle(int position) {
      return exerciseList.get(position).getTitle();
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
      return view == object;
  }

}
