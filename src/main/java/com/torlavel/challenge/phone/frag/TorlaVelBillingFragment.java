/*
 * Collects card and billing details for a subscription purchase and drives the payment through a
 * chain of AsyncTasks. onCreate starts BraintreeTokenTask, which fetches a client token and builds
 * the BraintreeFragment whose nonce listener launches ProcessPaymentTask. processPayment starts
 * CheckUserStatusAsyncTask, which either sends an existing subscriber home or starts
 * TokenizeCredentialsAsyncTask. That task validates the form and hands a CardBuilder to
 * Card.tokenize, and the resulting nonce is submitted with the billing address and the checked
 * plan's SKU. The application's counting idling resource is incremented once when the status check
 * begins and decremented on each path that ends the flow, while updateRefreshStatusSyncStart and
 * updateRefreshStatusSyncFinish bracket the flow with a progress dialog and bus lock events.
 */
package com.torlavel.challenge.phone.frag;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.torlavel.challenge.R;
import com.torlavel.challenge.common.TorlaVelChallenge;
import com.torlavel.challenge.common.api.TorlaVel;
import com.torlavel.challenge.common.listview.ObservableScrollView;
import com.torlavel.challenge.common.listview.ProductsAdapter;
import com.torlavel.challenge.common.listview.ScrollViewListener;
import com.torlavel.challenge.common.model.BillingAddress;
import com.torlavel.challenge.common.model.TorlaVelEvent;
import com.torlavel.challenge.common.model.TorlaVelPayment;
import com.torlavel.challenge.common.model.Plan;
import com.torlavel.challenge.common.model.RetrofitProductsWrapper;
import com.torlavel.challenge.common.model.SubscriptionStatus;
import com.torlavel.challenge.common.model.User;
import com.torlavel.challenge.common.otto.AnalyticsEvent;
import com.torlavel.challenge.common.otto.BusProvider;
import com.torlavel.challenge.common.otto.LockUIEvent;
import com.torlavel.challenge.common.otto.SendTorlavelEvent;
import com.torlavel.challenge.common.otto.ToolbarOpacityUpdateEvent;
import com.torlavel.challenge.common.otto.UnlockUIEvent;
import com.torlavel.challenge.common.otto.UpdateToolbarTitleEvent;
import com.torlavel.challenge.common.otto.UserLoginEvent;
import com.torlavel.challenge.common.utils.BaseUIUtils;
import com.torlavel.challenge.common.utils.CardType;
import com.torlavel.challenge.common.utils.Constants;
import com.torlavel.challenge.common.utils.Utils;
import com.torlavel.challenge.common.utils.Validation;
import com.torlavel.challenge.common.view.NonScrollListView;
import com.torlavel.challenge.phone.utils.UIUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

/**
 * The nested task classes are inner classes that read and write this fragment's fields
 * (mBraintree, mUser, mPlan, the views) directly, and their onPreExecute and onPostExecute steps
 * call getActivity() on the main thread.
 */
public class TorlaVelBillingFragment extends Fragment {

    public static final String TAG = "billing_fragment_tag";

    /**
     * Name of the JSON field in the client-token response that holds the token string, read in
     * BraintreeTokenTask.onPostExecute.
     */
    private static final String BRAINTREE_CLIENT_TOKEN_KEY = "client_token";

    /**
     * Argument key for the toolbar flag, written by newInstance and read in onActivityCreated;
     * when the flag is false the container's margins are set to zero.
     */
    private final static String TOOLBAR_VISIBLE_KEY = "toolbar_visible_key";
    /**
     * Number of consecutive years offered in the expiry-year spinner, starting with the current
     * year: if the current year is Y, the list holds Y through Y+26, and with the "YYYY"
     * placeholder at position 0 it has 28 entries.
     */
    private final int TOTAL_CREDIT_CARD_YEARS = 27;
    /**
     * Clickable spans for the two disclaimer links, created in setDisclaimer.
     */
    ClickableSpan termsSpan, privacySpan;

    /**
     * References to started tasks are kept so that cleanUpTasks can cancel them in onDestroy;
     * ProcessPaymentTask is started from a listener and is not tracked here.
     */
    GetProductsTask productsTask;
    CheckUserStatusAsyncTask checkUserStatusTask;
    BraintreeTokenTask mBtTask;
    /**
     * Set from the token response just before mBraintree is built; mBraintree stays null until
     * BraintreeTokenTask succeeds, and TokenizeCredentialsAsyncTask checks for that.
     */
    String brainTreeClientToken;
    /**
     * Plan passed through newInstance; when non-null it is the single row of the products list and
     * supplies the disclaimer figures and the payment analytics values.
     */
    Plan mPlan;
    BraintreeFragment mBraintree;
    /**
     * Result of the status check in CheckUserStatusAsyncTask, read again by ProcessPaymentTask for
     * the homepage preference.
     */
    User mUser;
    TokenizeCredentialsAsyncTask tokenizeCredentialsTask;
    /**
     * Default shared preferences, assigned in onActivityCreated and used for the survey program
     * and track lookups after payment.
     */
    private SharedPreferences mPrefs;

    // Nullable Views
    @Nullable
    Spinner mCardYear;
    @Nullable
    Spinner mCardMonth;
    @Nullable
    EditText mCardNumber;
    @Nullable
    EditText mCardCVV;
    @Nullable
    EditText mBillingZipCode;
    @Nullable
    EditText mBillingProvince;
    @Nullable
    Spinner mBillingCountry;
    @Nullable
    EditText mBillingFirstName;
    @Nullable
    EditText mBillingLastName;
    @Nullable
    TextView mDisclaimerTV;
    @Nullable
    LinearLayout mBillingLL;
    @Nullable
    FrameLayout mTopBanner;
    @Nullable
    ObservableScrollView mBillingSV;
    /**
     * Underline views beneath the expiry spinners; their colour switches between darkest_gray_15
     * and dred_red to show validity, because the spinners carry no setError text.
     */
    @Nullable
    View mCardYearLine;
    @Nullable
    View mCardMonthLine;
    @Nullable
    LinearLayout mContainer;
    // Views
    NonScrollListView nonScrollListView;
    /**
     * Set only when a plan was passed, and then it holds exactly that one plan.
     */
    ProductsAdapter mAdapter;
    // General Globals
    boolean mToolbarIsVisible;
    /**
     * Last values computed by setToolbarOpacity and setTopBarLoc.
     */
    float persistantOpacity;
    int persistantTopBarMargin;
    /**
     * Created lazily on the first sync start and reused, so the status check, tokenizing and
     * payment steps all share one dialog.
     */
    private ProgressDialog progressDialog;


    /**
     * Stores the plan as a Gson JSON string under "plan_key"; onActivityCreated parses it back
     * with the same key, and a null result there selects the product-fetch path.
     */
    public static TorlaVelBillingFragment newInstance(Plan plan, boolean toolbar) {
        TorlaVelBillingFragment fragment = new TorlaVelBillingFragment();
        Bundle args = new Bundle();
        args.putString("plan_key", new Gson().toJson(plan));
        args.putBoolean(TOOLBAR_VISIBLE_KEY, toolbar);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);


        // The token request starts as soon as the fragment is created, so it runs while the form
        // is being filled in; if it has not finished when the form is submitted, mBraintree is
        // still null and TokenizeCredentialsAsyncTask skips tokenizing.
        mBtTask = new BraintreeTokenTask();
        mBtTask.execute();

        // Records the checkout screen view both as an analytics screen event and as a
        // SendTorlavelEvent with an empty property map.
        BusProvider.getInstance().post(new AnalyticsEvent("Onboarding Billing", AnalyticsEvent.Type.SCREEN));
        BusProvider.getInstance().post(new SendTorlavelEvent(new TorlaVelEvent(TorlaVelEvent.Type.VIEWED_CHECKOUT.getType(), new HashMap<>()), null));
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All view lookups must come before the setup calls below, because each setup method
        // dereferences these fields without a null check.
        final View view = inflater.inflate(R.layout.fragment_create_account_step_two, container, false);

        mBillingFirstName = (EditText) view.findViewById(R.id.billing_first_name_et);
        mBillingLastName = (EditText) view.findViewById(R.id.billing_last_name_et);
        mCardNumber = (EditText) view.findViewById(R.id.credit_card_number);
        mCardCVV = (EditText) view.findViewById(R.id.credit_card_cvv);
        mCardYear = (Spinner) view.findViewById(R.id.credit_card_expiration_year);
        mCardYearLine = view.findViewById(R.id.credit_card_expiration_year_line);
        mCardMonth = (Spinner) view.findViewById(R.id.credit_card_expiration_month);
        mCardMonthLine = view.findViewById(R.id.credit_card_expiration_month_line);
        mBillingCountry = (Spinner) view.findViewById(R.id.billing_country_spinner);
        mBillingZipCode = (EditText) view.findViewById(R.id.billing_zip_code_et);
        mBillingProvince = (EditText) view.findViewById(R.id.billing_province_et);
        nonScrollListView = (NonScrollListView) view.findViewById(R.id.products_list);

        mDisclaimerTV = (TextView) view.findViewById(R.id.billing_disclaimer_tv);
        mBillingSV = (ObservableScrollView) view.findViewById(R.id.billing_sv);
        mBillingLL = (LinearLayout) view.findViewById(R.id.billing_outer_ll);
        mTopBanner = (FrameLayout) view.findViewById(R.id.program_detail_orange_banner);
        mContainer = (LinearLayout) view.findViewById(R.id.billing_container);


        setFieldVerificationListeners();
        setUpCreditCardYearSpinner();
        setUpCreditCardMonthsSpinner();
        setUpCountriesSpinner();
        setUpCreditCardValidation();

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments, mPlan stays null and mToolbarIsVisible keeps its default of false, so
        // the container margins below are still zeroed.
        if (this.getArguments() != null) {
            Bundle args = this.getArguments();
            mPlan = new Gson().fromJson(args.getString("plan_key"), Plan.class);
            // Defaults to true when the key is missing from the arguments.
            mToolbarIsVisible = args.getBoolean(TOOLBAR_VISIBLE_KEY, true);

            // With no plan passed, GetProductsTask is started instead and the product list
            // receives no adapter here.
            if (mPlan == null) {

                productsTask = new GetProductsTask();
                productsTask.execute();

            } else {
                // A one-element list wraps the plan so the list view shows it; checking position 0
                // is what lets ProcessPaymentTask read it back through getCheckedItemPosition.
                ArrayList<Plan> plans = new ArrayList<>();
                plans.add(mPlan);

                mAdapter = new ProductsAdapter(getActivity(), plans);
                nonScrollListView.setAdapter(mAdapter);
                nonScrollListView.setItemChecked(0, true);


            }

        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The cast requires the container's parent to be a FrameLayout; with the toolbar hidden,
        // all four margins are set to zero.
        if (!mToolbarIsVisible && mContainer != null) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContainer.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            mContainer.setLayoutParams(params);
        }
        // Both expiry underlines start in the neutral colour; the spinner listeners and
        // doValidateFields switch them to red on an invalid choice.
        mCardMonthLine.setBackgroundColor(getResources().getColor(R.color.darkest_gray_15));
        mCardYearLine.setBackgroundColor(getResources().getColor(R.color.darkest_gray_15));

        // Scroll-driven toolbar fading and banner movement are wired only when the portrait_only
        // resource is false; each scroll event recomputes both from the layout's window position.
        if (!getResources().getBoolean(R.bool.portrait_only)) {
            mBillingSV.setScrollViewListener(new ScrollViewListener() {

                @Override
                public void onScrollChanged(ObservableScrollView scrollView,
                                            int x, int y, int oldx, int oldy) {
                    setToolbarOpacity();
                    setTopBarLoc();
                }
            });
        }


    }


    @Override
    public void onStart() {
        super.onStart();
        // The disclaimer needs the plan's trial, price and periodicity fields, so it is built only
        // when a plan was passed.
        if (mPlan != null) {
            setDisclaimer();
        }

        BusProvider.getInstance().post(new UpdateToolbarTitleEvent("Payment & Billing", true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar floating is turned off while this screen is resumed and turned back on in
        // onStop, under the same portrait_only condition.
        if (!getResources().getBoolean(R.bool.portrait_only)) {

            BaseUIUtils.INSTANCE.setToolbarFloating(getActivity(), false);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses any progress dialog and posts UnlockUIEvent whenever the screen stops, so the
        // UI is not left locked if the user leaves in the middle of a payment.
        updateRefreshStatusSyncFinish();

        if (!getResources().getBoolean(R.bool.portrait_only)) {

            BaseUIUtils.INSTANCE.setToolbarFloating(getActivity(), true);
        }

    }

    @Override
    public void onDestroy() {
        // Cancels the tracked tasks before destruction so that their main-thread callbacks do not
        // run against a destroyed fragment.
        cleanUpTasks();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    private void setUpCreditCardYearSpinner() {
        // Builds the year labels from the current calendar year: with current year Y, the loop
        // adds "Y" through "Y+26", and inserting the placeholder at index 0 then moves those years
        // to positions 1 through 27.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        List<String> listValues = new ArrayList<String>();
        for (int i = 0; i < TOTAL_CREDIT_CARD_YEARS; i++) {
            listValues.add(Integer.toString(currentYear));
            currentYear++;
        }
        listValues.add(0, "YYYY");

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity().getApplicationContext(), R.layout.spinner_textview, listValues);

        // attaching data adapter to spinner
        mCardYear.setAdapter(dataAdapter);
        mCardYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the underline colour reflects the result of validateNumeric on the selected
                // label; the selection itself is never changed.
                boolean isValid = Validation.validateNumeric(parent.getItemAtPosition(position).toString());
                if (isValid) {
                    mCardYearLine.setBackgroundColor(getResources().getColor(R.color.darkest_gray_15));
                } else {
                    mCardYearLine.setBackgroundColor(getResources().getColor(R.color.dred_red));
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setUpCreditCardMonthsSpinner() {
        // Months come from the R.array.months resource; TokenizeCredentialsAsyncTask sends the
        // selected position rather than the label as the month number, so the array's order
        // defines the number sent.
        String[] mMonths = getResources().getStringArray(R.array.months);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_textview, mMonths);
        // attaching data adapter to spinner
        mCardMonth.setAdapter(dataAdapter);
        mCardMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with the year spinner, only the underline colour changes, based on
                // validateMonthSpinner.
                boolean isValid = Validation.validateMonthSpinner(parent.getItemAtPosition(position).toString());
                if (isValid) {
                    mCardMonthLine.setBackgroundColor(getResources().getColor(R.color.darkest_gray_15));
                } else {
                    mCardMonthLine.setBackgroundColor(getResources().getColor(R.color.dred_red));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void setUpCountriesSpinner() {
        // Country names are the keys of BILLING_COUNTRIES_AND_ISO, sorted alphabetically;
        // getmBillingAddress uses the same map to turn the chosen name back into an ISO code, so
        // every selectable name has an entry there.
        String[] mCountries = Constants.getInstance().BILLING_COUNTRIES_AND_ISO.keySet().toArray(new String[0]);
        Arrays.sort(mCountries);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getApplicationContext(), R.layout.spinner_textview, mCountries);
        mBillingCountry.setAdapter(dataAdapter);
        // Preselects the last entry of the sorted list.
        mBillingCountry.setSelection(dataAdapter.getCount() - 1);
        mBillingCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String countryName = parent.getItemAtPosition(position).toString();
                // "United States" hides the province field and switches the zip field to a numeric
                // input type; any other country shows the province field and allows text postal
                // codes. TokenizeCredentialsAsyncTask repeats this exact name comparison.
                if (countryName.equals("United States")) {
                    mBillingProvince.setVisibility(View.GONE);
                    mBillingZipCode.setInputType(InputType.TYPE_CLASS_NUMBER);

                } else {
                    mBillingProvince.setVisibility(View.VISIBLE);
                    mBillingZipCode.setInputType(InputType.TYPE_CLASS_TEXT);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    private void setUpCreditCardValidation() {
        mCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detection runs after every edit, so the brand icon follows partial numbers as
                // they are typed; CardType.detect decides which prefix maps to which brand.
                CardType type = CardType.detect(s.toString());

                switch (type) {
                    // American Express shows the front-of-card CVV icon, while the other
                    // recognised brands show the back-of-card one.
                    case AMERICAN_EXPRESS:
                        mCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_amex, 0);
                        mCardCVV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cvv_front, 0);
                        break;
                    case DISCOVER:
                        mCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_discover, 0);
                        mCardCVV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cvv_back, 0);
                        break;
                    case MASTERCARD:
                        mCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_mastercard, 0);
                        mCardCVV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cvv_back, 0);
                        break;
                    case VISA:
                        mCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cc_visa, 0);
                        mCardCVV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.cvv_back, 0);
                        break;
                    // An unrecognised number clears the drawables on both fields.
                    case UNKNOWN:
                        mCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        mCardCVV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        break;
                    default:
                        break;
                }

            }
        });
    }

    private void setFieldVerificationListeners() {


        // The card number is checked on focus loss; this listener sets an error but never clears
        // one.
        mCardNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean isValid = Validation.validateCreditCard(mCardNumber.getText().toString().trim());
                    if (!isValid) {
                        mCardNumber.setError(getString(R.string.credit_card_number_error));

                    }

                }
            }
        });
        // Unlike the card-number listener, a valid CVV clears its error on focus loss.
        mCardCVV.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean isValid = Validation.validateCreditCardCvv(mCardCVV.getText().toString().trim());
                    if (!isValid) {
                        mCardCVV.setError(getString(R.string.credit_card_verification_number_error));

                    } else {
                        mCardCVV.setError(null);
                    }
                }
            }
        });
        mBillingFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean isValid = Validation.validateUsername(mBillingFirstName.getText().toString().trim());
                    if (!isValid) {
                        mBillingFirstName.setError(getString(R.string.first_name_is_required));

                    }
                }
            }
        });

        // The last-name error is cleared as soon as the field regains focus and set again on focus
        // loss if the value is still invalid.
        mBillingLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean isValid = Validation.validateUsername(mBillingLastName.getText().toString().trim());
                    if (!isValid) {
                        mBillingLastName.setError(getString(R.string.last_name_is_required));

                    }
                } else {
                    mBillingLastName.setError(null);
                }
            }
        });

        // An invalid postal code shortens the hint to "Zip C..." along with setting the error;
        // doValidateFields does the same on submit.
        mBillingZipCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    boolean isValid = Validation.validateUsername(mBillingZipCode.getText().toString().trim());
                    if (!isValid) {
                        mBillingZipCode.setHint("Zip C...");
                        mBillingZipCode.setError(getString(R.string.zip_code_incorrect));

                    }

                }
            }
        });


    }

    /**
     * Builds the address sent with the payment from the current field text: postal code, first and
     * last name, and the ISO code looked up by the selected country name.
     */
    private BillingAddress getmBillingAddress() {
        BillingAddress mBillingAddress = new BillingAddress();
        mBillingAddress.setPostalCode(mBillingZipCode.getText().toString());
        mBillingAddress.setFirstName(mBillingFirstName.getText().toString());
        mBillingAddress.setLastName(mBillingLastName.getText().toString());
        // The lookup key is the country name exactly as it is displayed in the spinner.
        mBillingAddress.setCountryISO(Constants.getInstance().BILLING_COUNTRIES_AND_ISO.get(mBillingCountry.getSelectedItem().toString()));
        return mBillingAddress;
    }

    private void setDisclaimer() {
        Spannable spanRange = null;

        // Assembles the disclaimer from string resources and plan fields: the trial duration and
        // period are inserted three times, then the price as "$" plus getCostInDollars and the
        // currency, then the periodicity, each value padded with one space on either side.
        final String disclaimer_text_string = new StringBuffer(getString(R.string.payment_disclaimer_part1))
                .append(" " + getString(R.string.inappbilling_complete_btn) + " ")
                .append(getString(R.string.payment_disclaimer_part2))
                .append(" " + mPlan.getTrialDuration() + " " + mPlan.getTrialDurationPeriod() + " ")
                .append(getString(R.string.payment_disclaimer_part4))
                .append(" " + mPlan.getTrialDuration() + " " + mPlan.getTrialDurationPeriod() + " ")
                .append(getString(R.string.payment_disclaimer_part5))
                .append(" $" + mPlan.getCostInDollars() + " " + mPlan.getCurrency() + " ")
                .append(getString(R.string.payment_disclaimer_part6))
                .append(" " + mPlan.getTrialDuration() + " " + mPlan.getTrialDurationPeriod() + " ")
                .append(getString(R.string.payment_disclaimer_part7))
                .append(" " + mPlan.getPeriodicity() + " ")
                .append(getString(R.string.payment_disclaimer_part8)).toString();

        spanRange = new SpannableString(disclaimer_text_string);

        termsSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                BaseUIUtils.INSTANCE.goUrlInApp(getActivity(), Constants.getInstance().httpTerms());
            }

        };

        privacySpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                BaseUIUtils.INSTANCE.goUrlInApp(getActivity(), Constants.getInstance().httpPrivacy());
            }

        };
        // The links are located by searching the finished text, so the resource parts must contain
        // the exact phrases "Terms of Service" (16 chars) and "Privacy Policy" (14 chars). Each
        // phrase gets a clickable span and a true_blue colour span over the same range, and only
        // the first occurrence of each is linked.
        spanRange.setSpan(termsSpan, disclaimer_text_string.indexOf("Terms of Service"), disclaimer_text_string.indexOf("Terms of Service") + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRange.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.true_blue)), disclaimer_text_string.indexOf("Terms of Service"), disclaimer_text_string.indexOf("Terms of Service") + 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRange.setSpan(privacySpan, disclaimer_text_string.indexOf("Privacy Policy"), disclaimer_text_string.indexOf("Privacy Policy") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRange.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.true_blue)), disclaimer_text_string.indexOf("Privacy Policy"), disclaimer_text_string.indexOf("Privacy Policy") + 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mDisclaimerTV.setText(spanRange);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps inside the TextView.
        mDisclaimerTV.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Public entry point for the payment flow; the status check it starts decides whether
     * tokenizing and payment happen at all. A null user ends on the sign-in path unless mUser
     * already holds an earlier result.
     */
    public void processPayment(User user) {

        checkUserStatusTask = new CheckUserStatusAsyncTask();
        checkUserStatusTask.execute(user);


    }

    private void showBillingFailedDialog() {
        // Non-cancellable dialog whose single OK button only closes it, so the user stays on the
        // form to correct the details.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DBMaterialDialog));
        builder.setMessage("There was a problem processing your payment. Please verify your billing details and try again. If the problem persists, contact us to complete your order.")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        // requestWindowFeature has to run before show(), which is why it sits between create() and
        // show().
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }


    /**
     * Posts LockUIEvent and shows the progress dialog. The isShowing check keeps a second start
     * from re-showing an already open dialog, and any exception is printed and swallowed so a
     * dialog failure does not interrupt the payment flow.
     */
    private void updateRefreshStatusSyncStart() {
        try {
            BusProvider.getInstance().post(new LockUIEvent());
            if (progressDialog == null) {

                progressDialog = new ProgressDialog(getActivity());

            }
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setMessage(getResources().getText(R.string.process_payment));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //this method stops progress bar.
    private void updateRefreshStatusSyncFinish() {

        // Posts UnlockUIEvent even when no dialog is showing, so calling this from onStop or from
        // more than one end path only posts another unlock.
        try {
            BusProvider.getInstance().post(new UnlockUIEvent());

            if ((progressDialog != null) && progressDialog.isShowing()) {

                progressDialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the client token in the background, then on the main thread builds the
     * BraintreeFragment and registers its nonce and error listeners.
     */
    private class BraintreeTokenTask extends AsyncTask<Void, Void, Void> {
        private Response<JsonObject> response;

        @Override
        protected Void doInBackground(Void... params) {

            response = TorlaVel.getBrainTreeClientToken(getActivity());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (isCancelled())
                return;

            // A failed or missing response leaves mBraintree null and shows player_error_message
            // as a toast.
            if (response != null && response.isSuccessful()) {

                JsonObject jsonResponse = response.body();

                // Requires the body to contain a string primitive under client_token.
                brainTreeClientToken = jsonResponse.getAsJsonPrimitive(BRAINTREE_CLIENT_TOKEN_KEY).getAsString();

                try {
                    // InvalidArgumentException from newInstance is caught below and only printed,
                    // so mBraintree stays null in that case.
                    mBraintree = BraintreeFragment.newInstance(getActivity(), brainTreeClientToken);

                    // Each successful tokenization delivers a nonce here and starts a new
                    // ProcessPaymentTask with it; the progress dialog and idling count opened by
                    // CheckUserStatusAsyncTask stay open until that task finishes.
                    mBraintree.addListener(new PaymentMethodNonceCreatedListener() {
                        @Override
                        public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                            ProcessPaymentTask task = new ProcessPaymentTask();
                            task.execute(paymentMethodNonce.getNonce());

                        }
                    });

                    // This is the failure end of the tokenize path: it closes the dialog, shows
                    // the billing-failed dialog and decrements the idling resource once.
                    mBraintree.addListener(new BraintreeErrorListener() {
                        @Override
                        public void onError(Exception error) {
                            Log.e("BRAINTREE ERROR", error.getMessage());
                            updateRefreshStatusSyncFinish();
                            showBillingFailedDialog();
                            ((TorlaVelChallenge)getActivity().getApplication()).getCountingIdlingResource().decrement();

                        }
                    });

                } catch (InvalidArgumentException e) {

                    e.printStackTrace();
                }

            } else {
                Toast.makeText(getActivity(), getString(R.string.player_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Submits the nonce with the billing address and plan SKU; on success it stores the returned
     * subscription status and navigates to the post-purchase screen.
     */
    private class ProcessPaymentTask extends AsyncTask<String, Void, Void> {
        Plan product;
        BillingAddress billingAddress;
        String firstName;
        private Response<SubscriptionStatus> response;

        @Override
        protected void onPreExecute() {
            BusProvider.getInstance().post(new AnalyticsEvent("Billing Started", AnalyticsEvent.Type.EVENT));

            updateRefreshStatusSyncStart();
            // The checked plan and the field values are captured here on the main thread, so
            // doInBackground works from these snapshots without touching the views.
            product = (Plan) nonScrollListView.getItemAtPosition(nonScrollListView.getCheckedItemPosition());
            firstName = mBillingFirstName.getText().toString();
            billingAddress = getmBillingAddress();

        }

        @Override
        protected Void doInBackground(String... nonces) {

            // nonces[0] is the single nonce passed by the listener, and the SKU is sent as a
            // decimal string.
            response = TorlaVel.submitTorlaVelPayment(getActivity().getApplicationContext(), new TorlaVelPayment(billingAddress, nonces[0], Integer.toString(product.getSku())));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog closes before either outcome is handled, so it does not cover the next
            // screen or the failure dialog.
            updateRefreshStatusSyncFinish();
            if (response != null && response.isSuccessful()) {
                Bundle params = new Bundle();
                params.putString("Platform", "play");
                int programId = Utils.INSTANCE.getSurveyProgramIdSelection(mPrefs);
                BaseUIUtils.INSTANCE.goSelectTrack(getContext(), programId);

                // The track label becomes "365" when the homepage preference equals it ignoring
                // case; otherwise it comes from the survey program id and falls back to "Unknown"
                // when no name is found. The initial "unknown" value is always overwritten.
                String track = "unknown";
                if (mUser.getHomepagePreference().equalsIgnoreCase("365")) {
                    track = "365";
                } else {
                    track = Utils.INSTANCE.getTrackNameFromTrackId(mPrefs, programId);
                    if (track == null) {
                        track = "Unknown";
                    }
                }
                params.putString("Program ID", Integer.toString(programId));
                params.putString("Program Title", track);
                // Analytics takes the price and SKU from mPlan, while the payment used the checked
                // list item; these are the same plan when a plan was passed to newInstance.
                params.putDouble("currency_key", mPlan.getCostInDollars());
                params.putInt("sku_key", mPlan.getSku());
                BusProvider.getInstance().post(new AnalyticsEvent(AnalyticsEvent.Type.PAYMENT, params));
                // The returned subscription status is written into preferences before navigating
                // and before UserLoginEvent is posted.
                Utils.INSTANCE.updateUser(mPrefs, response.body());

                BaseUIUtils.INSTANCE.goUpgradeJustPurchased(getActivity());
                BusProvider.getInstance().post(new UserLoginEvent());

            } else {
                // Either branch ends the flow, so the idling resource is decremented exactly once
                // after it.
                BusProvider.getInstance().post(new AnalyticsEvent("Billing Failed", AnalyticsEvent.Type.EVENT));
                showBillingFailedDialog();
            }
            ((TorlaVelChallenge)getActivity().getApplication()).getCountingIdlingResource().decrement();


        }
    }

    /**
     * Fetches the product list in the background; it is used when no plan was passed to
     * newInstance.
     */
    private class GetProductsTask extends AsyncTask<Void, Void, Void> {
        private Response<RetrofitProductsWrapper> response;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... nonces) {
            response = TorlaVel.getProducts(getActivity().getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (isCancelled())
                return;

        }
    }

    /**
     * Chooses the branch of the payment flow from the refreshed user: no user, an active
     * subscriber, or a user who has not yet subscribed.
     */
    private class CheckUserStatusAsyncTask extends AsyncTask<User, Void, Void> {
        @Override
        protected void onPreExecute() {

            ((TorlaVelChallenge)getActivity().getApplication()).getCountingIdlingResource().increment();
            // The increment just above is matched by exactly one decrement on whichever path ends
            // the flow, and the dialog shown here is shared with the later tasks.
            updateRefreshStatusSyncStart();


        }

        @Override
        protected Void doInBackground(User... User) {


            // A null argument skips the check and leaves mUser unchanged.
            if (User[0] == null) {
                return null;
            }

            // The refreshed user replaces mUser; ProcessPaymentTask reads it later for the track
            // label.
            mUser = Utils.INSTANCE.checkUserStatus(User[0], getActivity());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // No user after the check sends the app back to the start screen with a sign-in
            // message and ends the idling count.
            if (mUser == null) {
                UIUtils.goGetStartedTop(getActivity());
                Toast.makeText(getActivity(), "There was a problem authorizing your account. Please Sign In again", Toast.LENGTH_LONG).show();
                ((TorlaVelChallenge)getActivity().getApplication()).getCountingIdlingResource().decrement();
            } else {

                // An existing subscriber skips billing entirely and goes to track selection and
                // then home.
                if (mUser.isActiveSubscriber()) {

                    BaseUIUtils.INSTANCE.goSelectTrack(getContext(), Utils.INSTANCE.getSurveyProgramIdSelection(mPrefs));
                    BaseUIUtils.INSTANCE.goHomeTop(getActivity());
                    ((TorlaVelChallenge)getActivity().getApplication()).getCountingIdlingResource().decrement();
                } else {
                    // Not yet subscribed: tokenizing begins, and form validation happens in that
                    // task's onPreExecute.
                    tokenizeCredentialsTask = new TokenizeCredentialsAsyncTask();
                    tokenizeCredentialsTask.execute();

                }

            }

        }
    }

    /**
     * Checks every field even after the first failure so each invalid field is flagged at once;
     * focus goes to the first invalid field in this order: card number, month, year, CVV, first
     * name, last name, zip.
     */
    private boolean doValidateFields() {

        boolean isValidFormSubmission = true;
        // Stays false until the first failing field requests focus; moveFocus then returns true,
        // so later failures leave focus where it is.
        boolean isValidFocusRequested = false;

        boolean isValidText = true;

        isValidText = Validation.validateCreditCard(mCardNumber.getText().toString().trim());
        if (!isValidText) {
            mCardNumber.setError(getString(R.string.credit_card_number_error));
            isValidFormSubmission = false;
            isValidFocusRequested = moveFocus(mCardNumber, isValidFocusRequested);
        }

        boolean isValid = Validation.validateMonthSpinner(mCardMonth.getSelectedItem().toString());
        if (!isValid) {
            mCardMonthLine.setBackgroundColor(getResources().getColor(R.color.dred_red));
            isValidFormSubmission = false;
            isValidFocusRequested = moveFocus(mCardMonth, isValidFocusRequested);

        } else {
            mCardMonthLine.setBackgroundColor(getResources().getColor(R.color.darkest_gray_15));
        }

        isValid = Validation.validateNumeric(mCardYear.getSelectedItem().toString());
        if (!isValid) {
            mCardYearLine.setBackgroundColor(getResources().getColor(R.color.dred_red));
            isValidFormSubmission = false;
            isValidFocusRequested = moveFocus(mCardYear, isValidFocusRequested);
        } else {
            mCardYearLine.setBackgroundColor(getResources().getColor(R.color.darkest_gray_15));
        }

        isValid = Validation.validateCreditCardCvv(mCardCVV.getText().toString().trim());
        if (!isValid) {
            mCardCVV.setError(getString(R.string.credit_card_verification_number_error));
            isValidFormSubmission = false;
            isValidFocusRequested = moveFocus(mCardCVV, isValidFocusRequested);
        }

        isValid = Validation.validateUsername(mBillingFirstName.getText().toString().trim());
        if (!isValid) {
            mBillingFirstName.setError(getString(R.string.first_name_is_required));
            isValidFormSubmission = false;
            isValidFocusRequested = moveFocus(mBillingFirstName, isValidFocusRequested);
        }

        isValid = Validation.validateUsername(mBillingLastName.getText().toString().trim());
        if (!isValid) {
            mBillingLastName.setError(getString(R.string.last_name_is_required));
            isValidFormSubmission = false;
            isValidFocusRequested = moveFocus(mBillingLastName, isValidFocusRequested);

        }
        isValid = Validation.validateUsername(mBillingZipCode.getText().toString().trim());
        if (!isValid) {
            mBillingZipCode.setHint("Zip C...");
            mBillingZipCode.setError(getString(R.string.zip_code_incorrect));
            isValidFormSubmission = false;
            isValidFocusRequested = moveFocus(mBillingZipCode, isValidFocusRequested);
        }

        return isValidFormSubmission;
    }

    /**
     * Requests focus only when none has been requested yet and always reports that focus is now
     * taken: with both month and CVV invalid, the month spinner gets focus and the CVV only gets
     * its error.
     */
    private boolean moveFocus(View view, boolean isValidFocusRequested) {
        if (!isValidFocusRequested) {
            view.requestFocus();
        }
        return true;
    }


    //TODO update to layout parameters and/or add to utils
    private void setTopBarLoc() {
        int metaWebTop[] = new int[2];
        mBillingLL.getLocationInWindow(metaWebTop);
        int pos = metaWebTop[1];

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mTopBanner.getLayoutParams();
        pos -= (int) (Math.round(getResources().getDimension(R.dimen.toolbar_margin_dp)));
        // The banner's top margin is one eighth of the layout's window y minus the toolbar margin,
        // with integer division truncating toward zero: a distance of 100 px gives 12, and -20
        // gives -2.
        persistantTopBarMargin = pos / 8;
        params.setMargins(0, persistantTopBarMargin, 0, 0);
        mTopBanner.setLayoutParams(params);


    }

    private void setToolbarOpacity() {
        float opac = .7f;
        int metaWebTop[] = new int[2];

        mBillingLL.getLocationInWindow(metaWebTop);
        int pos = metaWebTop[1];
        pos -= (int) Math.round(getResources().getDimension(R.dimen.top_bar_dimen));
        // Opacity rises from 0.7 toward 1.0 as the layout scrolls up through dp_64: with dp_64 =
        // 64 px, pos = 0 gives 0.7, pos = -32 gives 0.85, and pos at or below -64 gives exactly
        // 1.0. A positive pos gives less than 0.7, for example 32 gives 0.55.
        opac = (float) pos > -getResources().getDimension(R.dimen.dp_64) ? opac + .3f * (-pos / getResources().getDimension(R.dimen.dp_64)) : opac + .3f;

        persistantOpacity = opac;
        BusProvider.getInstance().post(new ToolbarOpacityUpdateEvent(opac));

    }

    /**
     * Cancels each tracked task with interruption, skipping references that were never set;
     * AsyncTask does not call onPostExecute for a cancelled task.
     */
    private void cleanUpTasks() {
        if (mBtTask != null) {
            mBtTask.cancel(true);
        }

        if (productsTask != null) {
            productsTask.cancel(true);
        }

        if (checkUserStatusTask != null) {
            checkUserStatusTask.cancel(true);
        }

        if (tokenizeCredentialsTask != null) {
            tokenizeCredentialsTask.cancel(true);
        }
    }

    /**
     * Validates the form and builds the card on the main thread, then calls Card.tokenize off it;
     * the nonce or error comes back through the listeners registered in BraintreeTokenTask.
     */
    private class TokenizeCredentialsAsyncTask extends AsyncTask<Void, Void, Void> {
        CardBuilder cardBuilder;
        boolean fieldsValid = true;

        @Override
        protected void onPreExecute() {
            fieldsValid = doValidateFields();
            if (fieldsValid) {
                // The month is the selected spinner position padded to two digits: position 3
                // becomes "03", and position 12 stays "12".
                String numMonth = Integer.toString(mCardMonth.getSelectedItemPosition());
                if (numMonth.length() < 2) numMonth = "0" + numMonth;
                String billingProvince;
                if (!mBillingCountry.getSelectedItem().toString().equals("United States")) {
                    if (mBillingProvince.getText().toString().length() != 0) {
                        billingProvince = mBillingProvince.getText().toString();
                    }
                }

                // The year is parsed and turned back into a string only after doValidateFields has
                // passed it through validateNumeric; the country is sent as its display name, not
                // as the ISO code.
                cardBuilder = new CardBuilder()
                        .cardNumber(mCardNumber.getText().toString())
                        .expirationMonth(numMonth)
                        .expirationYear(Integer.toString(Integer.parseInt(mCardYear.getSelectedItem().toString())))
                        .cvv(mCardCVV.getText().toString())
                        .postalCode(mBillingZipCode.getText().toString())
                        .countryName(mBillingCountry.getSelectedItem().toString())
                        .firstName(mBillingFirstName.getText().toString())
                        .lastName(mBillingLastName.getText().toString());
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Tokenizing is skipped when validation failed or the client token never arrived, and
            // onPostExecute then ends the flow.
            if (fieldsValid && mBraintree != null) {
                Card.tokenize(mBraintree, cardBuilder);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // When a card went to Braintree, the progress dialog stays up until ProcessPaymentTask
            // or the Braintree error path ends. Otherwise nothing follows, so it ends here.
            if (!fieldsValid || mBraintree == null) {
                updateRefreshStatusSyncFinish();
                ((TorlaVelChallenge)getActivity().getApplication()).getCountingIdlingResource().decrement();
            }
        }
    }

}
