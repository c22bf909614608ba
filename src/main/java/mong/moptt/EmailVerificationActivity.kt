/*
 * Runs a two-step email verification screen: the user submits an email to request a code, then
 * submits the received code, and on success the activity finishes with the email as its result.
 * The "mode" extra, parsed into a ContactType, decides the label text, whether pttApi is taken
 * from sessionState, how Back behaves and whether workers set useDefaultExecutor. Both network
 * steps run through ContextWorker subclasses whose compute stores null for success or a message
 * string for failure, which onResult turns into a dialog. startResendCountdown links the two
 * steps: it sets codeSent and enables the code input, and codeSent then switches a later send into
 * the cancel-key branch.
 */
package mong.moptt

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.databinding.DataBindingUtil
import app.ansi.ArgHolder
import app.ansi.AsyncWorker
import app.ansi.Big5Converter
import app.ansi.ContextWorker
import app.ansi.DialogHelper
import app.ansi.Result
import binding.ProfileBindingBase
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit
import mong.moptt.extensions.alwaysFalse
import mong.moptt.ptt.EmailVerifyPage

class EmailVerificationActivity : MoPttActivity() {
    // pttApi: only set for the contact and contactOnLogin modes
    private var pttApi: EmailVerifyPage? = null
    /**
     * Set to true only in startResendCountdown. Once true, requestEmailSend calls sendCancelKey
     * instead of submitEmail, and Back in contact mode calls setBusy before finishing.
     */
    private var codeSent = false
    /**
     * emailValid and codeValid are reset to false at the start of each validate method and set
     * again from its result, so a failed check never leaves a stale true.
     */
    private var emailValid = false
    private var codeValid = false
    private var mode: ContactType? = null
    private var binding: ProfileBindingBase? = null
    /**
     * When true, both workers skip the page calls: the send sleeps one second and the check
     * accepts only the fixed thirteen-zero code.
     */
    private val mockMode = Boolean.alwaysFalse(false)

    /**
     * These getters let the anonymous ContextWorker subclasses reach activity state through
     * this@EmailVerificationActivity.
     */
    val viewBinding: ProfileBindingBase? get() = binding
    val isMockMode: Boolean get() = mockMode
    val isCodeSent: Boolean get() = codeSent
    val pttApiOrNull: EmailVerifyPage? get() = pttApi
    val contactMode: ContactType? get() = mode

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both flags are set before super.onCreate, so they are already in place when the base
        // class's onCreate runs.
        setAutoLoginEnabled(false)
        setGestureEnabled(false)
        super.onCreate(savedInstanceState)
        // The flow lives in plain fields that are not saved, so a recreated instance finishes
        // instead of resuming half-way.
        if (savedInstanceState != null) {
            finish()
            return
        }
        setContentView(R.layout.profile_profile_activity)
        val origEmail = intent.getStringExtra("origEmail")

        // the mode decides the label text and the prefilled email below
        val modeStr = intent.getStringExtra("mode")
        // With no "mode" extra, mode and pttApi stay null. An unknown name makes valueOf throw
        // IllegalArgumentException.
        if (modeStr != null) {
            val mode = ContactType.valueOf(modeStr)
            this.mode = mode
            if (mode == ContactType.contact || mode == ContactType.contactOnLogin) {
                pttApi = sessionState
            }
        }

        // The !! throws if the content view has no data binding for ProfileBindingBase.
        val binding = DataBindingUtil.bind<ProfileBindingBase>(contentView)!!
        var labelText = "請填寫您能夠長期持有的 Email，勿填寫學校或公司的信箱等暫時 Email，避免畢業或離職時信箱被收回。\n\n聯絡信箱可在【忘記密碼】或【帳號被他人使用】時，用來重置您的帳號密碼。變更【密碼】與【聯絡信箱】時，也將會需要透過該聯絡信箱來驗證。\n\n如果無法使用 app 設定，請使用網頁版 https://term.ptt.cc"
        labelText += "\n\n請輸入您的 Email，我們會寄發含有認證碼的信件給您，收到後請到請輸入認證碼" +
                (if (origEmail != null) "\n\n您目前的聯絡信箱: " + origEmail else "")

        if (mode == ContactType.contactOnLogin) {
            // on login
            labelText = "因官方要求及安全性考量，請重新設定您的 Email 聯絡信箱。\n$labelText"
        }

        binding.setLabelText(labelText)
        binding.setPrimaryClickListener(
            View.OnClickListener { onVerifyClick(it) },
        )
        binding.setSecondaryClickListener(
            View.OnClickListener { onSendClick(it) },
        )

        binding.inputEdit.addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    // The limit of 13 matches the thirteen-character code described in the
                    // send-success message.
                    limitTextLength(binding.inputEdit, editable, 13)
                }

                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

                override fun onTextChanged(
                    charSequence: CharSequence,
                    i: Int,
                    i1: Int,
                    i2: Int,
                ) {
                }
            },
        )
        if (this.mode == ContactType.contactOnLogin) {
            // the first (full) rebind writes the empty hintText into this field: run it before the prefill
            binding.executePendingBindings()
            binding.hintEdit.setText(origEmail ?: "")
        }
        if (mockMode) {
            binding.summaryView.text = binding.summaryView.text.toString() + "(模擬)"
        }
        this.binding = binding
    }

    override fun onBackPressed() {
        // In contactOnLogin mode Back only shows a notice and never finishes, so the screen can be
        // left only through finishWithEmail.
        if (mode == ContactType.contactOnLogin) {
            // on login
            DialogHelper.showMessageWithListener(this, "您必須先完成 Email 認證程序", "Email 認證", 1) { _: DialogInterface?, _: Int -> }
            return
        }
        DialogHelper.showMessageWithListener(this, "確定要取消 Email 認證嗎？", "Email 認證", 3) { dialogInterface: DialogInterface?, i: Int ->
            if (i == DialogInterface.BUTTON_POSITIVE) {
                // setBusy is called only when the session page was taken in contact mode and a
                // code has already been sent.
                if (this.mode == ContactType.contact && isCodeSent) {
                    pttApi!!.setBusy(true)
                }
                finish()
            }
        }
    }

    private fun validateEmail() {
        emailValid = false
        val binding = binding!!
        val contact = binding.hintEdit.text.toString()
        var error: String? = null
        // Length is measured by Big5Converter's encoded length, not String.length. An empty field
        // fails this check, so the format error only shows once the length check passes.
        if (Big5Converter.getInstance().getEncodedLength(contact.toCharArray(), 0, contact.length) < 3) {
            error = "Email長度太短"
        } else if (!contact.contains("@")) {
            error = "Email格式錯誤"
        }
        // A null error clears the summary text, so a valid email removes an earlier message.
        binding.setSummaryText(error)
        emailValid = error == null
    }

    private fun validateCode() {
        codeValid = false
        val binding = binding!!
        var error: String? = null
        // Only emptiness is checked here. Whether the code is correct is decided by
        // submitVerificationCode.
        if (binding.inputEdit.text.toString().isEmpty()) {
            error = "請輸入認證碼"
        }
        binding.setDetailText(error)
        codeValid = error == null
    }

    /**
     * submitCode and submitEmail share one pattern: validate, which writes the error into the
     * binding, then start the request only if the flag came back true.
     */
    private fun submitCode() {
        validateCode()
        if (!codeValid) {
            return
        }
        requestCodeCheck()
    }

    private fun submitEmail() {
        validateEmail()
        if (!emailValid) {
            return
        }
        requestEmailSend()
    }

    private fun requestCodeCheck() {
        val binding = binding!!
        hideKeyboard(binding.inputEdit)
        val code = binding.inputEdit.text.toString()
        // compute stores null when the code is accepted, or the failure message from
        // submitVerificationCode. onResult reads that value to pick the error path or
        // showVerifiedDialog.
        val worker: AsyncWorker = object : ContextWorker(pttApi, this) {
            override fun compute(holder: ArgHolder) {
                if (isMockMode) {
                    holder.value = if (code == "0000000000000") null else "驗證碼錯誤"
                    return
                }
                val pttApi = this@EmailVerificationActivity.pttApiOrNull!!
                // contactMode!! throws if the activity was started without a "mode" extra.
                val mode = this@EmailVerificationActivity.contactMode!!
                holder.value = pttApi.submitVerificationCode(code, mode)
            }

            override fun onResult(result: Result) {
                // The progress shown before execute2 is dismissed first on both paths, so an error
                // dialog never sits under a spinner.
                dismissProgress()
                if (result.value != null) {
                    val msg = result.value as? String
                    // dialog
                    DialogHelper.showMessage(context, msg, "唉呀！", 1)
                    this@EmailVerificationActivity.viewBinding!!.setDetailText(msg)
                    return
                }
                showVerifiedDialog()
            }
        }
        showSimpleProgress("請稍候...")
        if (mode == ContactType.contactOnLogin) {
            // Both request methods set useDefaultExecutor only in contactOnLogin mode, and always
            // before execute2.
            worker.useDefaultExecutor = true
        }
        worker.execute2()
    }

    private fun requestEmailSend() {
        val binding = binding!!
        val emailField = binding.hintEdit
        // The email field and the send button stay disabled while the send is in flight. On
        // failure, onResult re-enables the email field and the send button.
        emailField.isEnabled = false
        binding.primaryButton.isEnabled = false
        val contact = emailField.text.toString()
        val worker: AsyncWorker = object : ContextWorker(pttApi, this) {
            override fun compute(holder: ArgHolder) {
                // Each mock branch and the cancel-key branch return without assigning
                // holder.value. Only the real submitEmail call stores a value here.
                if (!isCodeSent) {
                    if (isMockMode) {
                        Thread.sleep(1000)
                        return
                    }
                    // The session is cast to EmailVerifyPage, so a session of any other type
                    // throws ClassCastException here.
                    val pttApi = session!! as EmailVerifyPage
                    val contactType = this@EmailVerificationActivity.contactMode!!
                    holder.value = pttApi.submitEmail(contact, contactType)
                } else {
                    if (isMockMode) {
                        Thread.sleep(1000)
                        return
                    }
                    val pttApi = session!! as EmailVerifyPage
                    pttApi.sendCancelKey()
                }
            }

            override fun onResult(result: Result) {
                dismissProgress()
                if (result.value != null) {
                    val msg = result.value as? String
                    emailField.isEnabled = true
                    this@EmailVerificationActivity.viewBinding!!.primaryButton.isEnabled = true
                    // dialog
                    DialogHelper.showMessage(
                        context,
                        msg,
                        "唉呀！",
                        1,
                    )
                    this@EmailVerificationActivity.viewBinding!!.setSummaryText(msg)
                    return
                } else {
                    // On success the email field and primary button stay disabled. The code input
                    // is enabled only after the user dismisses the dialog, which starts the
                    // countdown.
                    val msg = "認證碼已寄送至: $contact\n" +
                        "認證碼共有十三碼，沒有空白字元\n" +
                        "通常應該會在輸入完成後數分鐘內收到認證信，若過久未收到請到垃圾郵件檢查或點選重新寄送"
                    this@EmailVerificationActivity.viewBinding!!.inputLabel.text = msg
                    // dialog
                    DialogHelper.showMessageWithListener(context, msg, "啊哈！", 1) { _: DialogInterface?, _: Int -> startResendCountdown() }
                }
            }
        }
        showSimpleProgress("請稍候...")
        if (mode == ContactType.contactOnLogin) {
            worker.useDefaultExecutor = true
        }
        worker.execute2()
    }

    fun showVerifiedDialog() {
        var msg = "Email 認證完成"
        if (mode == ContactType.signup) {
            msg += "，您可以開始進行帳號註冊流程"
        }
        DialogHelper.showMessageWithListener(this, msg, "啊哈！", 1) { _: DialogInterface?, _: Int -> finishWithEmail() }
    }

    fun startResendCountdown() {
        val binding = binding!!
        val countdownSeconds = 120
        // interval first emits one second after subscribing, and take(121) gives values 0 through
        // 120, so the last tick arrives about 121 seconds later. The ticks go to CountdownObserver
        // on the main thread.
        Observable.interval(1, TimeUnit.SECONDS)
            .take(countdownSeconds + 1L)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(CountdownObserver(binding, countdownSeconds))
        // This runs before any tick, so codeSent and the enabled controls take effect at once
        // rather than when the countdown ends.
        codeSent = true
        binding.secondaryButton.isEnabled = true
        binding.inputEdit.isEnabled = true
        binding.footerLayout.visibility = View.VISIBLE
    }

    private fun finishWithEmail() {
        val binding = binding!!
        // The "email" extra is what a caller of startForEmail gets back in onActivityResult with
        // RESULT_OK.
        setResult(Activity.RESULT_OK, Intent().putExtra("email", binding.hintEdit.text.toString()))
        finish()
    }

    // drops the last character when the Big5 length exceeds the limit
    fun limitTextLength(
        textView: EditText?,
        s: Editable,
        limit: Int,
    ) {
        val big5Enc = Big5Converter.getInstance()
        val contact = s.toString()
        if (big5Enc.getEncodedLength(contact.toCharArray(), 0, s.length) <= limit) {
            return
        }
        // Only the last character is dropped, even if the cursor is elsewhere. setText fires
        // afterTextChanged again, so a paste several characters too long is trimmed one character
        // per pass until it fits.
        val currentSelectionStart = textView!!.selectionStart
        // Example with limit 13: a 14-character text with the cursor at 14 gives min(14, min(13,
        // 13)) = 13, so the cursor ends after the last kept character. With the cursor at 5 it
        // stays at 5.
        val truncatedSelectionPostion = Math.min(currentSelectionStart, Math.min(s.length - 1, limit))
        textView.setText(s.subSequence(0, s.length - 1))
        // Clamping to the new length keeps setSelection from throwing when the text is shorter
        // than the computed position.
        textView.setSelection(Math.min(truncatedSelectionPostion, textView.text.length))
    }

    private fun onVerifyClick(view: View) {
        submitCode()
    }

    private fun onSendClick(view: View) {
        submitEmail()
    }

    companion object VerificationLauncher {
        /**
         * Shows the notice first and opens the activity in contactOnLogin mode only when the
         * dialog button is pressed. origEmail is later used to prefill the email field.
         */
        fun showContactOnLoginDialog(
            from: Activity,
            origEmail: String,
            requestCode: Int,
        ) {
            val msg =
                "因官方要求及安全性考量，請重新設定您的 Email 聯絡信箱。請填寫您能夠長期持有的 Email，勿填寫學校或公司的信箱等暫時 Email，避免畢業或離職時信箱被收回。\n\n" +
                    "聯絡信箱可在【忘記密碼】或【帳號被他人使用】時，用來重置您的帳號密碼。變更【密碼】與【聯絡信箱】時，也將會需要透過該聯絡信箱來驗證。\n\n" +
                    "如果無法使用 app 設定，請使用網頁版 https://term.ptt.cc"
            DialogHelper.showMessageWithListener(from, msg, "重要訊息", 1) { dialogInterface: DialogInterface, i: Int ->
                startForEmail(
                    from,
                    origEmail,
                    ContactType.contactOnLogin,
                    requestCode,
                )
            }
        }

        fun startForEmail(
            from: Activity,
            origEmail: String,
            mode: ContactType,
            requestCode: Int,
        ) {
            val extras = Bundle().apply {
                // mode.name is written here so that ContactType.valueOf in onCreate can read it
                // back.
                putString("mode", mode.name)
                putString("origEmail", origEmail)
            }
            val intent = Intent().apply {
                setClass(from, EmailVerificationActivity::class.java)
                putExtras(extras)
            }
            // The caller receives the verified address as the "email" extra of the result for
            // requestCode.
            from.startActivityForResult(intent, requestCode)
        }
    }
}
