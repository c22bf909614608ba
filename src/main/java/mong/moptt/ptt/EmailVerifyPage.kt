/*
 * Drives a PTT BBS session through account screens by sending keystrokes and waiting for known
 * screen text. It covers a background contact e-mail check, submitting e-mails and verification
 * codes, new-account registration with a captcha, the registration form, and some post-list
 * navigation. Most flows either race a WatcherGroup of text and bottom-line error watchers, or
 * call sendAndWait with a success pattern and REGISTER_ERROR. They return the BBS error message or
 * null, and throw a timeout error when nothing matches in time. Post-list navigation requires the
 * worker thread and a PostListPageState.
 */
package mong.moptt.ptt

import android.os.Looper
import app.ansi.AsyncWorker
import app.ansi.BridgeException
import app.ansi.LineWatcher
import app.ansi.AppLog
import app.ansi.TextWatcher2
import app.ansi.WatcherGroup
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.connect.PttConnectionConfig
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import mong.moptt.App
import mong.moptt.ContactType
import mong.moptt.FeatureFlag
import mong.moptt.lastUserChecking
import mong.moptt.userEmail
import mong.moptt.setLastUserChecking
import support.Assertions
import java.util.Date
import java.util.regex.Pattern
import kotlin.random.Random

open class EmailVerifyPage: PttPostClient {

  // Made with the session, so the expector sees every screen from the first one the session receives.
  init { telnetExpector }

  /**
   * Returns at once; checkUserEmail catches every Exception itself, so nothing escapes the
   * coroutine.
   */
  fun launchCheckUserEmail() {
    GlobalScope.launch { checkUserEmail() }
  }

  private fun checkUserEmail() {
    try {
      val pref = App.getInstance().preferences
      val remoteConfig = FirebaseRemoteConfig.getInstance()
      val enableUserEmailCheck = remoteConfig.getBoolean(FeatureFlag.CheckUserEmail.value)
      if (!enableUserEmailCheck) return
      if (pref!!.userEmail != null) return
      val loginStatus = getLoginState()
      // The check runs only when the remote flag is on, no e-mail is stored yet, and the login
      // state is 1.
      if (loginStatus != 1) return
      val lastChecking = pref.lastUserChecking
      // On the very first call the timestamp is only recorded, so a real check happens on a later
      // call. The interval is redrawn on each call: if the last check was 10 minutes ago, a draw
      // of 15 returns early and a draw of 5 proceeds. Once more than 29 minutes have passed, every
      // draw proceeds.
      if (lastChecking != null) {
        // Check again only after a random interval of 1 to 29 minutes
        val intervalMinutes = Random.nextInt(1, 30)
        val elapsedMinutes = (Date().time - lastChecking.time) / 60000.0
        if (elapsedMinutes <= intervalMinutes) return
      } else {
        pref.setLastUserChecking(Date())
        return
      }
      // The timestamp is stored before logging in, so a failed login is not retried until another
      // interval has passed.
      pref.setLastUserChecking(Date())
      // A separate client with its own login does the lookup, using this session's connection
      // config.
      val client: PttClient = EmailVerifyPage(2)
      client.setConnectionConfig(this.getConnectionConfig())
      try {
        client.login(username, password, false, PttClient2.CallbackWrapper.of(false))
        val info = client.getUserInfo()
        val email = info.email
        if (email != null) {
          pref.userEmail = email
          AppLog.debug(this.getLogTag(), "user has setup email: $email")
        }
      } finally {
        // Runs even when login or getUserInfo throws, so the extra connection is always closed.
        client.disconnect(true)
      }
    } catch (e: Exception) {
      // Errors are only logged; the caller of launchCheckUserEmail never sees them.
      AppLog.error(getLogTag(), "Error occurred on checking user email", e)
    }
  }

  /**
   * @return an error message, or null on success
   */
  fun submitVerificationCode(code: String, mode: ContactType): String? {
    val watchers = WatcherGroup()
    try {
      // The success text depends on the mode. Every mode other than signup and verfication,
      // contactOnLogin included, waits for the contact-update text.
      val text = if (mode == ContactType.signup) "動態看板心情點播顯示設定" 
                 else if (mode == ContactType.verfication) "註冊成功"
                 else "聯絡信箱更新完成"
      val watcher = TextWatcher2.createWithFunction(text, getScreenBuffer()) { _: String ->
        watchers.complete(Unit)
      }
      // The bottom-line error is ignored once the group has completed, so a stray error line after
      // success cannot replace the result.
      val w2 = LineWatcher.watchBottomErrorFn(getScreenBuffer()) { error: String ->
        if (!watchers.isCompleted()) {
          send(getKeyString(3))
          watchers.completeWithError(error)
        }
      }
      watchers.withWatchers(watcher, w2)
      typeText(code)
      send(getKeyString(3))
      if (!watchers.await(timeout)) throwTimeoutError()
      val error = watchers.getError()
      if (error != null) return error as String
    } finally {
      watchers.stopWatchers()
    }
    // This is reached only on success. Contact mode also sends "0" and returns to the main page,
    // while the other modes stay where the BBS left them.
    send(getKeyString(3))
    if (mode == ContactType.contact) {
      send("0" + this.getKeyString(3))
      this.goToPage(PageType.Main)
    }
    return null
  }

  /**
   * @return an error message, or null on success
   */
  fun submitEmail(email: String, mode: ContactType): String? {
    // Contact mode first navigates from the main page and waits for the E-Mail field.
    // contactOnLogin assumes that screen is already shown, and signup and verfication skip this
    // block entirely.
    if (mode == ContactType.contact || mode == ContactType.contactOnLogin) {
      if (mode == ContactType.contact) {
        goToPage(PageType.Main)
        send("U" + getKeyString(3) + "I" + getKeyString(3) + "M" + getKeyString(3))
        if (!waitForRegex("【\\s?E-Mail\\s?】").isMatched()) throwTimeoutError()
      }
      send("\u0019")
      val label = this.waitForRegex("E-Mail Address：\\s+$")
      if (!label.isMatched()) throwTimeoutError()
    }
    val watchers = WatcherGroup()
    // Four watchers race: the confirmation prompt means success, and the rest are rejections. Each
    // rejection sends keys to back out before completing the group with its message.
    val w1 = TextWatcher2.createWithFunction("請再次確認此", getScreenBuffer()) { _: String ->
      watchers.complete(Unit)
    }
    val w2 = TextWatcher2.createWithFunction("本站目前只允許使用站方核定過的網域信箱註冊", getScreenBuffer()) { _: String ->
      val message = "本站目前只允許使用站方核定過的網域信箱註冊"
      send(getKeyString(3, 3))
      watchers.completeWithError(message)
    }
    val w3 = TextWatcher2.createWithFunction("已註冊過多帳號", getScreenBuffer()) { _: String ->
      val message = "該 Email 已註冊過多帳號，請使用其他 Email."
      send(getKeyString(3))
      watchers.completeWithError(message)
    }
    val w4 = LineWatcher.watchBottomErrorFn(getScreenBuffer()) { error: String ->
      send(getKeyString(3, 3))
      watchers.completeWithError(error)
    }
    watchers.withWatchers(w1, w2, w3, w4)
    // The keys are sent only after the watchers are registered, so the BBS reply cannot arrive
    // unobserved.
    awaitWatchers(watchers) {
      typeText(email)
      send(getKeyString(3))
    }?.let { return it }
    // The second phase confirms with "y" and succeeds when the BBS reports that the code was sent.
    val submitWatchers = WatcherGroup()
    val w5 = TextWatcher2.createWithFunction("認證碼已寄送至", getScreenBuffer()) { _: String ->
      submitWatchers.complete(Unit)
    }
    val w6 = LineWatcher.watchBottomErrorFn(getScreenBuffer()) { error: String ->
      if (!submitWatchers.isCompleted()) {
        send(getKeyString(3))
        submitWatchers.completeWithError(error)
      }
    }
    submitWatchers.withWatchers(w5, w6)
    awaitWatchers(submitWatchers) { send("y" + getKeyString(3)) }?.let { return it }
    return null
  }

  /**
   * Sends the keys, then waits for the group: its error message, or null. The watchers are
   * stopped on every path, including a throw while the keys are sent.
   */
  private fun awaitWatchers(watchers: WatcherGroup, keys: () -> Unit): String? {
    try {
      keys()
      if (!watchers.await(timeout)) throwTimeoutError()
      return watchers.getError() as String?
    } finally {
      watchers.stopWatchers()
    }
  }

  /**
   * Connects and answers "new" at the login prompt.
   * @return the captcha page's address the BBS shows, or else the message to show
   */
  fun openRegistration(): String {
    // A non-null result from connect is a failure message and is returned unchanged.
    if (!isConnected()) connect(getConnectionConfig())?.let { return it }
    if (!waitForText(PttClient.PROMPT_USERNAME, timeout)) throwTimeoutError()
    // A result of 1 means the second pattern, REGISTER_ERROR, matched first.
    if (sendAndWait("new" + getKeyString(3), CAPTCHA_URL, REGISTER_ERROR) == 1) return registerError()
    // This relies on the captcha address still being on screen after the wait matched it.
    return CAPTCHA_URL.matcher(getScreenText()).let { it.find(); it.group() }
  }

  /** @return an error message, or null when the BBS accepted the captcha code */
  fun verifyCaptcha(code: String): String? =
    if (sendAndWait(code + getKeyString(3), prompt("代號"), REGISTER_ERROR) == 1) registerError() else null

  /** Fills the new-account screens after the captcha. @return an error message, or null on success */
  fun register(account: String, password: String, nickname: String, realName: String, address: String, male: Boolean): String? =
    answerAll(listOf(account to "設定密碼", password to "確認密碼", password to "暱稱", nickname to "真實姓名",
      realName to "地址", address to "性別", (if (male) "1" else "2") to "註冊成功"))

  /**
   * Fills the registration form from the main menu (U, R); without an e-mail the form goes to the
   * SYSOP's manual review. @return an error message, or null when the form was sent
   */
  fun submitRegisterForm(realName: String, serviceUnit: String, address: String, email: String?, optional: Boolean): String? {
    goToPage(PageType.Main)
    if (sendAndWait("U" + getKeyString(3) + "R" + getKeyString(3), prompt("真實姓名"), REGISTER_ERROR) == 1) return registerError()
    // Without an e-mail, "x" is typed into the field and the final expected text switches to the
    // form-submitted message instead of the code-sent one.
    return answerAll(listOf(realName to "服務單位", serviceUnit to "目前住址", address to "E-Mail",
      (email ?: "x") to "確定", "y" to (if (email != null) "認證碼已寄送至" else "註冊申請單已送出")))
  }

  /** Types each answer and waits for the next prompt text, stopping at the first error the BBS shows. */
  private fun answerAll(steps: List<Pair<String, String>>): String? {
    // Each pair is the text to type and the prompt expected next. In register the password is
    // typed twice for confirmation, and gender is sent as "1" or "2".
    for ((value, next) in steps) {
      // Pattern.quote makes the prompt text match literally, even if it contains regex characters.
      if (sendAndWait(value + getKeyString(3), Pattern.compile(Pattern.quote(next)), REGISTER_ERROR) == 1) return registerError()
    }
    return null
  }

  private fun prompt(text: String): Pattern = Pattern.compile(Pattern.quote(text))

  /**
   * This assumes the error that stopped sendAndWait is still on screen. The match runs to the end
   * of its line and is trimmed.
   */
  private fun registerError(): String = REGISTER_ERROR.matcher(getScreenText()).let { it.find(); it.group().trim() }

  companion object {
    private val CAPTCHA_URL = Pattern.compile("https://www\\.ptt\\.cc/captcha\\?handle=\\S+")
    /**
     * Each alternative takes the rest of its line, so the returned message includes any detail the
     * BBS prints after the keyword.
     */
    private val REGISTER_ERROR = Pattern.compile("(此代號已經有人使用|無法接受|輸入錯誤|驗證碼錯誤|不合格)[^\\n]*")
  }

  fun getPosts(isGood: Boolean): Array<Post?> = this.parsePosts(postBuffer, isGood)

  /**
   * The advice in the message depends on whether the config is a PttConnectionConfig. The method
   * never returns normally and always throws a BridgeException.
   */
  fun throwServerError(cause: Exception?) {
    val defaultUserFacingMessage = """伺服器沒有回應，請稍候再重試一次。

若情況持續發生，${
      if (this.getConnectionConfig() is PttConnectionConfig) "你可以嘗試至「設定」頁面變更「連線方式」後重試一次"
      else "你可以嘗試至「設定」頁面變更「連線方式」至「安全連線」後重試一次"
    }。若狀況仍然無法排除，很可能是網路出現了問題或者PTT伺服器暫時關閉中，造成不便敬請見諒"""
    val error = BridgeException(defaultUserFacingMessage)
    error.userErrorMessage = defaultUserFacingMessage
    if (cause != null) {
      error.initCause(cause)
    }
    throw error
  }

  fun pushTask(worker: AsyncWorker, isCancelled: Boolean) {
    // Tasks may only be pushed from the main thread, and only while connected.
    Assertions.checkHard(Looper.myLooper() == Looper.getMainLooper(), "Only push tasks in main thread")
    Assertions.checkHard(this.isConnected(), "Should not push task to client being non-connected")
    if (isCancelled) TODO()
    worker.executeOn(this.getWorkerExecutor())
  }

  fun refreshPostList() {
    this.assertWorkerThread()
    var state = this.getPageState()
    // In any other page state this fails softly and sends nothing.
    if (state !is PostListPageState) {
      Assertions.failSoft("In wrong page state")
      state = null
    }
    val postListState = state as PostListPageState?
    if (postListState != null) {
      // MinPostID is reset before the key is sent.
      postListState.MinPostID = -1
      val input = getKeyString(12)
      sendGoToPost(input)
    }
  }

  fun dumpStack(): String {
    val stack = getPageStack().toArray()
    // Each page on the stack goes on its own line, or a placeholder is returned when the stack is
    // empty.
    return if (stack.isNotEmpty()) stack.joinToString("\n") { whatItIs: Any -> whatItIs.toString() } else "(Empty stack)"
  }

  fun sendCancelKey() {
    send("x" + getKeyString(3))
  }

  /**
   * goToPostAt uses the same state guard as refreshPostList, then sends the go-to string built for
   * index i.
   */
  fun goToPostAt(i: Int) {
    assertWorkerThread()
    var state = getPageState()
    if (state !is PostListPageState) {
      Assertions.failSoft("In wrong page state")
      state = null
    }
    state?.let {
      val inputString = getGoToPostString(i)
      sendGoToPost(inputString)
    }
  }

  private fun sendGoToPost(inputString: String) {
    // There are two locked phases. The first writes a control character in batch mode and waits
    // for the bottom row to change. The second writes the key string and the input, then waits for
    // the bottom row again.
    terminal.lock()
    setBatchMode(true)
    write("\u0015")
    waitForLineUpdate(terminal.rowCount - 1)
    setBatchMode(false)
    terminal.unlock()
    terminal.lock()
    write(getKeyString(14) + inputString)
    waitForLineUpdate(terminal.rowCount - 1)
    terminal.unlock()
  }

  /**
   * The constructors pass their arguments straight to PttPostClient.
   */
  constructor(): super()
  constructor(siteConfig: Int): super(siteConfig)
  constructor(siteConfig: Int, connectionFlags: Int): super(siteConfig, connectionFlags)
}
