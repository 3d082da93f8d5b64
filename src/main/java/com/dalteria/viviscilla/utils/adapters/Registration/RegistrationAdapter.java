/*
 * Feeds a RecyclerView of registration fields, one row per RegistrationItem, and keeps each item's
 * value in step with what the user enters. onBindViewHolder picks the widget and input behaviour
 * from the item's label: a two-entry spinner for gender, a date picker for birth date, and number,
 * email or password keyboards for those labels. Every edit, spinner choice or picked date is
 * written back into the item through setEditText. enableSubmitIfReady then re-checks all items and
 * enables the registration button in RegistrationActivity only when no value is null or empty.
 */
package com.dalteria.viviscilla.utils.adapters.Registration;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.dalteria.viviscilla.R;
import com.dalteria.viviscilla.activity.RegistrationActivity;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RegistrationAdapter extends RecyclerView.Adapter<RegistrationAdapter.MyViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Placeholder until the constructor stores the caller's list; getItems returns that same
     * reference, so entered values can be read straight from those items.
     */
    List<RegistrationItem> data = Collections.emptyList();

    public RegistrationAdapter(Context context, List<RegistrationItem> data) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.registration_row, parent, false);
        MyViewHolder holder = new MyViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The label is both the hint and the key that picks the behaviour below, so these checks
        // only match when labels equal the string resources exactly.
        final RegistrationItem current = data.get(position);

        // Defaults for each bind: text field shown, spinner hidden; only the gender row swaps
        // them.
        holder.key.setVisibility(View.VISIBLE);
        holder.genderSpinner.setVisibility(View.GONE);

        if (current.getText().equals(context.getString(R.string.gender))) {
            holder.key.setVisibility(View.GONE);
            holder.genderSpinner.setVisibility(View.VISIBLE);

            String[] genders = new String[2];
            genders[0] = context.getString(R.string.male);
            genders[1] = context.getString(R.string.female);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, genders);
            dataAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            holder.genderSpinner.setAdapter(dataAdapter);
            holder.genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> view, View view1, int position, long id) {
                    // With no selection the stored value becomes empty, which keeps the submit
                    // button disabled.
                    if (holder.genderSpinner.getSelectedItem() != null) {
                        current.setEditText(holder.genderSpinner.getSelectedItem().toString());
                    } else {
                        current.setEditText("");
                    }
                    enableSubmitIfReady();
                }

                @Override
                public void onNothingSelected(AdapterView<?> view) {
                    current.setEditText("");
                    enableSubmitIfReady();
                }
            });
        }

        if (current.getText().equals(context.getString(R.string.telephone))) {
            holder.key.setInputType(
                    InputType.TYPE_CLASS_NUMBER);
        }

        if (current.getText().equals(context.getString(R.string.email))) {
            holder.key.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        // Password and its confirmation share the masked text variation.
        if (current.getText().equals(context.getString(R.string.password)) || current.getText().equals(context.getString(R.string.confirm_password))) {
            holder.key.setInputType(
                    InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

        // Birth date is only chosen through a DatePickerDialog whose latest day is 31 December
        // 2009; if parsing the fixed string failed, the limit would stay at the moment new Date()
        // was taken.
        if (current.getText().equals(context.getString(R.string.birth_date))) {
            Date maxDate = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            try {
                maxDate = sdf.parse("31-12-2009");
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // TYPE_NULL means no soft keyboard is offered, so text reaches the field through the
            // picker.
            holder.key.setInputType(InputType.TYPE_NULL);

            final Date finalMaxDate = maxDate;

            holder.key.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Focus changes fire on both gain and loss; only a gain opens the picker.
                    if (!holder.key.isFocused()) {
                        return;
                    }

                    // Show the date picker with a delay
                    holder.key.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Calendar calendar = Calendar.getInstance();
                            int mYear = calendar.get(Calendar.YEAR);
                            int mMonth = calendar.get(Calendar.MONTH);
                            int mDay = calendar.get(Calendar.DAY_OF_MONTH);

// date picker dialog
                            DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view,
                                                      int year, int monthOfYear,
                                                      int dayOfMonth) {
                                    // monthOfYear is zero-based, so 5 March 1990 arrives as 5, 2,
                                    // 1990 and becomes "05/03/1990". Setting the text fires the
                                    // watcher added at the end of this method, which stores the
                                    // date in the item.
                                    String date = String.format(Locale.getDefault(), "%02d/%02d/%02d", dayOfMonth, monthOfYear + 1, year);
                                    holder.key.setText(date);
                                }
                            }, mYear, mMonth, mDay);

                            datePickerDialog.getDatePicker().setMaxDate(finalMaxDate.getTime());
                            datePickerDialog.show();
                        }

                    }, 250);
                }



            });

            // A tap while the field already has focus reaches onClick instead of the focus
            // listener, so this opens the same picker again, without the delay.
            holder.key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar calendar = Calendar.getInstance();
                    int mYear = calendar.get(Calendar.YEAR);
                    int mMonth = calendar.get(Calendar.MONTH);
                    int mDay = calendar.get(Calendar.DAY_OF_MONTH);

// date picker dialog
                    DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view,
                                              int year, int monthOfYear,
                                              int dayOfMonth) {
                            String date = String.format(Locale.getDefault(), "%02d/%02d/%02d", dayOfMonth, monthOfYear + 1, year);
                            holder.key.setText(date);
                        }
                    }, mYear, mMonth, mDay);

                    datePickerDialog.getDatePicker().setMaxDate(finalMaxDate.getTime());
                    datePickerDialog.show();
                }
            });
        }

        holder.inputLayout.setHint(current.getText());

        // un solo ascoltatore per campo: quello di un legame precedente scriverebbe nella riga vecchia
        holder.key.removeTextChangedListener(holder.watcher);
        // Bound to this bind's holder and item; afterTextChanged copies the whole current text
        // into the item on each change, then re-evaluates the submit button.
        holder.watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                current.setEditText(holder.key.getText().toString());
                enableSubmitIfReady();
            }
        };
        holder.key.addTextChangedListener(holder.watcher);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public RegistrationItem getItem(int position) {
        return data.get(position);
    }

    public List<RegistrationItem> getItems() {
        return data;
    }


    @Override
    public int getItemViewType(int position) {
        // Each position reports its own view type, so RecyclerView pools holders per position and
        // a recycled holder is only rebound to a row at the same position.
        return position;
    }

    /**
     * Reads the adapter and button through RegistrationActivity's static fields rather than this
     * instance, so both must be set before any value changes; 0.2 alpha greys out the disabled
     * button.
     */
    private void enableSubmitIfReady() {
        if (isEmpty(RegistrationActivity.adapter)) {
            // not ready
            RegistrationActivity.registration.setEnabled(false);
            RegistrationActivity.registration.setAlpha(0.2f);
        } else {
            // ready
            RegistrationActivity.registration.setEnabled(true);
            RegistrationActivity.registration.setAlpha(1.0f);
        }
    }

    /**
     * True as soon as one item's value is null or empty: with values "a", "" and "b" it returns
     * true at the second. With no items the loop never runs and the result is false, which enables
     * the button.
     */
    private boolean isEmpty(RegistrationAdapter adapter) {
        List<RegistrationItem> registrationItemList = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            registrationItemList.add(adapter.getItem(i));
        }
        for (RegistrationItem registrationItem : registrationItemList) {
            if (registrationItem.getEditText() == null || registrationItem.getEditText().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the row's views once per holder; watcher holds the listener attached to key, so the
     * next bind can remove it before adding its own.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        TextInputLayout inputLayout;
        EditText key;
        MaterialSpinner genderSpinner;
        RelativeLayout container;
        TextWatcher watcher;

        public MyViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            inputLayout = itemView.findViewById(R.id.input_layout);
            key = itemView.findViewById(R.id.key);
            genderSpinner = itemView.findViewById(R.id.spinner_gender);
        }
    }
}
