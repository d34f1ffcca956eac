/*
 * Collects the save settings for a subtitle file in a dialog: file name, extension, output format,
 * text encoding and, for frame-based formats, a frame rate. The caller fills the fields through
 * the setters before showing the dialog, and the fields are restored from the saved Bundle when
 * the fragment is recreated. Text watchers and spinner listeners write each edit back into the
 * fields and call validateData, which enables Save only when the entry is complete. Save and
 * Cancel report to the target fragment, which must be a SubtitleListFragment.
 */
package pl.zenvetia.subbr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import pl.zenvetia.subbr.charset.LanguageCodePage;
import pl.zenvetia.subbr.subtitle.SubtitleFile;
import pl.zenvetia.subbr.subtitle.writer.SubtitleWriter;
import pl.zenvetia.subbr.utils.FrameRateUtils;

public class SaveDialogFragment extends DialogFragment {

  private static final String SAVED_STATE_FILE_NAME = "file_name";
  private static final String SAVED_STATE_EXTENSION = "extension";
  private static final String SAVED_STATE_CHARSET = "charset";
  private static final String SAVED_STATE_PREFERRED_FRAMERATE = "preferred_framerate";
  private static final String SAVED_STATE_SOURCE_FRAMERATE = "source_framerate";
  private static final String SAVED_STATE_SELECTED_FORMAT_INDEX = "selected_format_index";
  private static final String SAVED_STATE_SELECTED_FRAMERATE_INDEX = "selected_framerate_index";

  /**
   * Base name without the extension; the dialog joins the two with a dot when Save is pressed.
   */
  private String mFileName;
  /**
   * Encoding of the loaded file; Save with the first encoding entry chosen reuses it unless it is
   * UTF-8.
   */
  private Charset mCharset;
  private String mExtension;
  private double mPreferredFrameRate;
  private double mSourceFrameRate;
  /**
   * Position in mFrameRatesList, or -1 while no frame rate has been chosen; on Save, -1 sends a
   * frame rate of 0.0.
   */
  private int mSelectedFrameRateIndex = -1;
  /**
   * Index into SubtitleFile.WRITERS for both the format spinner and the writer passed on Save.
   */
  private int mSelectedFormatIndex = 0;
  private SpinnerAdapterWithNoValue mFrameRatesAdapter;

  /**
   * Position passed to the frame-rate spinner before the real selection is applied; the item
   * listener ignores any callback that reports this position.
   */
  private static final int INVALID_SELECTION = 1000;
  /**
   * Frame-rate values in the same order as the display strings, so a spinner position indexes both
   * lists.
   */
  private final List<Double> mFrameRatesList = new ArrayList<Double>();

  public SaveDialogFragment() {
    super();
  }

  public void setFileName(final String fileName) {
    mFileName = fileName;
  }

  public void setCharset(final Charset charset) {
    mCharset = charset;
  }

  public void setFormat(final int format) {
    mSelectedFormatIndex = format;
  }

  public void setPreferredFrameRate(final double frameRate) {
    mPreferredFrameRate = frameRate;
  }

  public void setSourceFrameRate(final double frameRate) {
    mSourceFrameRate = frameRate;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A non-null Bundle means the fragment is being recreated, so the saved fields replace the
    // values from the setters.
    if (savedInstanceState != null) {
      mFileName = savedInstanceState.getString(SAVED_STATE_FILE_NAME);
      mExtension = savedInstanceState.getString(SAVED_STATE_EXTENSION);
      mCharset = Charset.forName(savedInstanceState.getString(SAVED_STATE_CHARSET));

      mPreferredFrameRate = savedInstanceState.getDouble(SAVED_STATE_PREFERRED_FRAMERATE);
      mSourceFrameRate = savedInstanceState.getDouble(SAVED_STATE_SOURCE_FRAMERATE);

      mSelectedFormatIndex = savedInstanceState.getInt(SAVED_STATE_SELECTED_FORMAT_INDEX);
      mSelectedFrameRateIndex = savedInstanceState.getInt(SAVED_STATE_SELECTED_FRAMERATE_INDEX);
    } else {
      // On first creation the extension starts as the first writer's; the format spinner replaces
      // it once it reports a selection.
      mExtension = SubtitleFile.WRITERS[0].getExtension();
    }

    final LayoutInflater inflater = getActivity().getLayoutInflater();
    final View view = inflater.inflate(R.layout.save_fragment, null);

    final Spinner encodingSpinner = (Spinner) view.findViewById(R.id.save_encoding_spinner);
    // Preselects the second encoding entry when the source file is UTF-8.
    if (mCharset != null && mCharset.equals(Charset.forName("UTF-8"))) {
      encodingSpinner.setSelection(1);
    }
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCancelable(false);
    builder.setTitle(R.string.dialog_title_save);
    builder.setView(view);
    builder.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        // Reads the encoding choice. If the first entry is chosen, a UTF-8 source becomes the
        // user's charset from LanguageCodePage, and any other source charset is kept. Any other
        // entry is used by its displayed name.
        dialog.dismiss();
        final Charset charset;
        if (encodingSpinner.getSelectedItemPosition() == 0) {
          if (mCharset.equals(Charset.forName("UTF-8"))) {
            charset = LanguageCodePage.getUserCharset(getActivity());
          } else {
            charset = mCharset;
          }
        } else {
          charset = Charset.forName((String) encodingSpinner.getSelectedItem());
        }
        // For example, the name "clip" and the extension "sub" give "clip.sub".
        final String fileName = mFileName + "." + mExtension;
        final double frameRate = mSelectedFrameRateIndex >= 0 ?
                                 mFrameRatesList.get(mSelectedFrameRateIndex) :
                                 0.0;
        final SubtitleWriter writer = SubtitleFile.WRITERS[mSelectedFormatIndex];

        ((SubtitleListFragment) getTargetFragment()).onSaveDialogPositiveResult(fileName,
                                                                                writer,
                                                                                frameRate,
                                                                                charset);
      }
    });
    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
      public void onClick(final DialogInterface dialog, final int id) {
        dialog.cancel();

        ((SubtitleListFragment) getTargetFragment()).onSaveDialogNegativeResult();
      }
    });

    final AlertDialog dialog = builder.create();
    // The views are filled and wired only after the dialog is shown, because the inner views are
    // looked up through the shown AlertDialog. The Save button is obtained the same way.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(final DialogInterface dialog) {
        final AlertDialog dlg = (AlertDialog) dialog;

        final EditText fileNameText = (EditText) dlg.findViewById(R.id.save_filename_edit);
        fileNameText.setText(mFileName);
        // The watcher is added after setText, so filling in the stored name does not trigger it.
        // Each later edit updates mFileName and rechecks the Save button.
        fileNameText.addTextChangedListener(new TextWatcher() {
          @Override
          public void afterTextChanged(final Editable s) {
          }

          @Override
          public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
          }

          @Override
          public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            mFileName = s.toString();
            validateData(dlg);
          }
        });

        // Also changed from code when a format is chosen, and that change goes through this
        // watcher into mExtension.
        final EditText extensionText = (EditText) dlg.findViewById(R.id.save_extension_edit);
        extensionText.setText(mExtension);
        extensionText.addTextChangedListener(new TextWatcher() {
          @Override
          public void afterTextChanged(final Editable s) {
          }

          @Override
          public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
          }

          @Override
          public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            mExtension = s.toString();
            validateData(dlg);
          }
        });

        final List<String> displayFrameRatesList = new ArrayList<String>();
        // Fills the display strings and the matching values, and returns the index that
        // FrameRateUtils proposes from the preferred and source rates.
        final int frameRateIndex = FrameRateUtils.fillFrameRates(getActivity(),
                                                                 displayFrameRatesList,
                                                                 mFrameRatesList,
                                                                 mPreferredFrameRate,
                                                                 mSourceFrameRate);
        // A restored or earlier choice takes precedence over the proposed index.
        if (mSelectedFrameRateIndex < 0) {
          mSelectedFrameRateIndex = frameRateIndex;
        }

        mFrameRatesAdapter = new SpinnerAdapterWithNoValue(getActivity(),
                                                           android.R.layout.simple_spinner_item,
                                                           displayFrameRatesList);
        mFrameRatesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final LinearLayout frameRateLayout = (LinearLayout) dlg.findViewById(R.id.framerate_layout);
        // The frame-rate row is shown only for frame-based writers; the same check runs again
        // whenever the format changes.
        if (frameRateLayout != null) {
          final int visibility = SubtitleFile.WRITERS[mSelectedFormatIndex].isFrameBased() ? View.VISIBLE :
                                                                                             View.GONE;
          frameRateLayout.setVisibility(visibility);
        }

        final Spinner frameRateSpinner = (Spinner) dlg.findViewById(R.id.save_framerate_spinner);
        frameRateSpinner.setAdapter(mFrameRatesAdapter);
        // The spinner is first moved to INVALID_SELECTION and the listener is attached after that.
        // The real index is applied only when one is known, so a selection with no known index is
        // never recorded.
        frameRateSpinner.setSelection(INVALID_SELECTION);
        frameRateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            if (position != INVALID_SELECTION) {
              mSelectedFrameRateIndex = position;
              // This runs only after a real choice has been made; what showValue changes is up to
              // SpinnerAdapterWithNoValue.
              mFrameRatesAdapter.setShowValue(true);
              mFrameRatesAdapter.notifyDataSetChanged();

              validateData(dlg);
            }
          }

          @Override
          public void onNothingSelected(final AdapterView<?> parent) {
          }
        });
        // When no index is known, the spinner stays at INVALID_SELECTION and Save stays disabled
        // for frame-based formats until the user picks a rate.
        if (mSelectedFrameRateIndex >= 0) {
          frameRateSpinner.setSelection(mSelectedFrameRateIndex);
        }

        // Format names are listed in WRITERS order, so the spinner position is the writer index.
        final List<String> listFormats = new ArrayList<String>(SubtitleFile.WRITERS.length);
        for (final SubtitleWriter writer : SubtitleFile.WRITERS) {
          listFormats.add(writer.getName());
        }
        final ArrayAdapter<String> formatsAdapter = new ArrayAdapter<String>(getActivity(),
                                                                             android.R.layout.simple_spinner_item,
                                                                             listFormats);
        formatsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner formatSpinner = (Spinner) dlg.findViewById(R.id.save_format_spinner);
        formatSpinner.setAdapter(formatsAdapter);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            final int visibility = SubtitleFile.WRITERS[position].isFrameBased() ? View.VISIBLE : View.GONE;
            if (frameRateLayout != null) {
              frameRateLayout.setVisibility(visibility);
            }
            // Replacing the extension text first triggers the extension watcher, which validates
            // against the old format index. mSelectedFormatIndex is updated afterwards, and
            // validateData is called again with the new format.
            extensionText.setText(SubtitleFile.WRITERS[position].getExtension());
            mSelectedFormatIndex = position;

            validateData(dlg);
          }

          @Override
          public void onNothingSelected(final AdapterView<?> parent) {
          }
        });

        // Applies the stored format index, which also drives the frame-rate visibility and the
        // extension update in the listener.
        formatSpinner.setSelection(mSelectedFormatIndex);
      }
    });
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onCancel(final DialogInterface dialog) {
    // do not call super
  }

  /**
   * Stores every field that onCreateDialog reads back, including the chosen frame-rate and format
   * indexes, so a recreated dialog restores the user's choices.
   */
  @Override
  public void onSaveInstanceState(final Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    savedInstanceState.putString(SAVED_STATE_FILE_NAME, mFileName);
    savedInstanceState.putString(SAVED_STATE_EXTENSION, mExtension);
    savedInstanceState.putString(SAVED_STATE_CHARSET, mCharset.name());
    savedInstanceState.putDouble(SAVED_STATE_PREFERRED_FRAMERATE, mPreferredFrameRate);
    savedInstanceState.putDouble(SAVED_STATE_SOURCE_FRAMERATE, mSourceFrameRate);
    savedInstanceState.putInt(SAVED_STATE_SELECTED_FORMAT_INDEX, mSelectedFormatIndex);
    savedInstanceState.putInt(SAVED_STATE_SELECTED_FRAMERATE_INDEX, mSelectedFrameRateIndex);
  }

  /**
   * Enables Save only if the name and extension fields are both non-empty and, for a frame-based
   * writer, a frame rate has been chosen. For example, with a frame-based format and
   * mSelectedFrameRateIndex -1, Save stays disabled. The null check covers calls made before the
   * dialog has a positive button.
   */
  private void validateData(final AlertDialog dialog) {
    final EditText fileNameText = (EditText) dialog.findViewById(R.id.save_filename_edit);
    final String fileName = fileNameText.getText().toString();

    final EditText extensionText = (EditText) dialog.findViewById(R.id.save_extension_edit);
    final String extension = extensionText.getText().toString();

    final boolean isFrameBased = SubtitleFile.WRITERS[mSelectedFormatIndex].isFrameBased();

    final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    if (button != null) {
      button.setEnabled(!fileName.isEmpty() && !extension.isEmpty() && (!isFrameBased || mSelectedFrameRateIndex >= 0));
    }
  }

}
