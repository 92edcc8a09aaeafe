/*
 * Renders and drives the message-list cells of a customer-service chat screen: bubbles for forms,
 * comments, automated flows, web pages, robot suggestions and rich text with images and videos. A
 * list adapter calls the bind methods with a BaseViewHolder and a Message, and those methods
 * inflate or build child views, size media against contentMaxWidth, dWidth and dHeight, and hand
 * work to ChatViewModel, SocketUtil and IMDataBase. formattingData turns message HTML into an
 * ImgListBean list that analysisRichText draws and preViewImg flattens for the full-screen viewer.
 * commentMap keeps half-filled comment forms alive while their cells scroll out of view and back.
 * Withdraw, read-receipt and resend methods build outgoing Message objects for the socket.
 */
package com.elvator.chat.sdk.control

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.star.sdk.picselection.pic.PictureSelection
import com.elvator.chat.sdk.ChatApplication
import com.elvator.chat.sdk.Constants
import com.elvator.chat.sdk.R
import com.elvator.chat.sdk.StarChatUtil
import com.elvator.chat.sdk.activity.NPreViewActivity
import com.elvator.chat.sdk.activity.chat.NewChatActivity
import com.elvator.chat.sdk.adapter.chat.AiGuessAdapter
import com.elvator.chat.sdk.adapter.chat.AutoFlowAdapter
import com.elvator.chat.sdk.adapter.chat.CommentGlossaryAdapter
import com.elvator.chat.sdk.adapter.chat.RobotSpeechAdapter
import com.elvator.chat.sdk.bean.CommentGlossaryBean
import com.elvator.chat.sdk.bean.CommentGlossaryConfigBean
import com.elvator.chat.sdk.bean.CommentRequestBean
import com.elvator.chat.sdk.bean.ImgListBean
import com.elvator.chat.sdk.bean.MsgContentBean
import com.elvator.chat.sdk.bean.MsgInfoBean
import com.elvator.chat.sdk.bean.SpeechItem
import com.elvator.chat.sdk.bean.UnreadReceiveMsgBean
import com.elvator.chat.sdk.common.listener.JsCallback
import com.elvator.chat.sdk.common.listener.MsgJavaScriptInterface
import com.elvator.chat.sdk.common.listener.MsgOnLongCallback
import com.elvator.chat.sdk.common.page.PublicWebActivity
import com.elvator.chat.sdk.common.tools.GlideUtils
import com.elvator.chat.sdk.common.tools.JumpUtils
import com.elvator.chat.sdk.common.tools.MConstant
import com.elvator.chat.sdk.common.tools.ScreenUtils
import com.elvator.chat.sdk.common.tools.WCommonUtil
import com.elvator.chat.sdk.common.tools.WCommonUtil.wLog
import com.elvator.chat.sdk.common.tools.toast
import com.elvator.chat.sdk.common.view.ImageLoadView
import com.elvator.chat.sdk.common.view.MyLayoutManager
import com.elvator.chat.sdk.common.view.MyWebView
import com.elvator.chat.sdk.common.view.ratingbar.AndRatingBar
import com.elvator.chat.sdk.database.IMDataBase
import com.elvator.chat.sdk.databinding.StarItemMsgServiceCommentBinding
import com.elvator.chat.sdk.databinding.StarItemMsgTxtBinding
import com.elvator.chat.sdk.databinding.StarLayoutFormBinding
import com.elvator.chat.sdk.entity.Message
import com.elvator.chat.sdk.listener.Callback
import com.elvator.chat.sdk.socket.SocketUtil
import com.elvator.chat.sdk.utils.Util
import com.elvator.chat.sdk.vm.ChatViewModel

import java.util.HashMap
import java.util.LinkedList
import java.util.UUID

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds per-screen layout metrics, robot identity, the long-press listener and comment drafts, so
 * one instance should serve one chat list. viewModel may be null, and every network call goes
 * through viewModel?., so without it those calls do nothing.
 */
class ChatControl(val context: Context = ChatApplication.INSTANT, val viewModel: ChatViewModel? = null) {

    /**
     * Pixel values are computed on first use from the context's density. dp7 pads submit_form
     * bubbles and dp20 is subtracted from the divider width in like/step-on cells.
     */
    private val dp7 by lazy { ScreenUtils.dp2px(context, 7f) }
    private val dp20 by lazy { ScreenUtils.dp2px(context, 20f) }

    /**
     * A single lazily created Gson instance. It is internal so code elsewhere in the module can
     * use it to serialise beans for preview, the database and logs.
     */
    internal val gson by lazy { Gson() }

    /**
     * Decided once by isShowReadStatusFactory on first access and then reused for every cell, so a
     * change to its inputs afterwards is not picked up.
     */
    private val isShowReadStatus by lazy { isShowReadStatusFactory() }

    /**
     * The widest a bubble's content may be: the screen width less 145dp. For example, a 1080 px
     * wide screen at density 3 gives 1080 - 435 = 645. It is recomputed on rotation.
     */
    var contentMaxWidth = 0

    /**
     * Receives long presses on media and text views. It stays null until setMsgOnLongCallback is
     * called, and until then long presses are consumed with no action.
     */
    private var msgOnLongListener: MsgOnLongCallback? = null

    private var robotAvatar: String? = null

    private var robotNickName: String? = null

    /**
     * Default box for media sizing: the width matches contentMaxWidth and the height is 30% of the
     * screen height. Both are used as defaults by getImgWidthAndHeight and analysisRichText.
     */
    private var dWidth = 0f
    private var dHeight = 0f

    /**
     * Unsubmitted comment drafts keyed by message_id, holding text, stars and the glossary tags.
     * The detach handler writes them, and the bind and attach handlers read them back.
     */
    internal val commentMap = HashMap<String, MsgContentBean>()

    /**
     * The same formula as onConfigurationChanged in portrait, run once so the metrics exist before
     * the first bind.
     */
    init {
        contentMaxWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(context, 145f)
        dWidth = contentMaxWidth.toFloat()
        dHeight = (ScreenUtils.getScreenHeight(context) * 0.3).toFloat()
    }

    /**
     * A null nickname falls back to the localized robot string. Bind methods also fall back when
     * robotNickName is still null because this was never called.
     */
    fun setRobotAvatarAndNickName(robotAvatar: String?, robotNickName: String?) {
        this.robotAvatar = robotAvatar
        this.robotNickName = robotNickName ?: context.getString(R.string.star_customerServiceRobot)
    }

    /**
     * 屏幕旋转
     */
    fun onConfigurationChanged(isLan: Boolean = false) {
        // In landscape (isLan true) the screen height takes the place of the width base, and 145dp
        // is still subtracted. dHeight is always 30% of getScreenHeight, whatever the orientation.
        contentMaxWidth = (if (!isLan) {
            ScreenUtils.getScreenWidth(context)
        } else {
            ScreenUtils.getScreenHeight(context)
        }) - ScreenUtils.dp2px(context, 145f)
        dWidth = contentMaxWidth.toFloat()
        dHeight = (ScreenUtils.getScreenHeight(context) * 0.3).toFloat()
    }

    /**
     * 绑定 msg_type 为 7 与 13 的消息内容
     */
    fun bindingServiceData(helper: BaseViewHolder, item: Message, isSendMessage: Boolean = false) {
        // Only msg_type 7 and 13 add views here. Any other type leaves the holder untouched. Each
        // call adds a newly inflated child to layout_content.
        when (item.msg_type) {
            7 -> {
                var itemView: View? = null
                val msgContentBean = item.msgContentBean
                // A null msgContentBean lands in the else branch, which inflates the plain text
                // layout and leaves both text views at their layout defaults.
                when (msgContentBean?.type) {
                    "submit_form", "order" -> {
                        //加载表单
                        helper.setVisible(R.id.img_triangle, true)
                        val layoutForm: StarLayoutFormBinding = DataBindingUtil.inflate(
                            LayoutInflater.from(
                                context
                            ), R.layout.star_layout_form, null, false
                        )
                        itemView = layoutForm.root
                        layoutForm.tvForm.text = item.msgContentBean.title
                        layoutForm.tvForm.setOnClickListener {
                            //表单跳转
                            PublicWebActivity.start(
                                context,
                                item.msgContentBean.url,
                                item.msgContentBean.title
                            )

                        }

                        // "order" forms share this layout but get no background (resource 0) and
                        // no padding. Only "submit_form" gets the light rounded shape with 7dp
                        // padding on every side.
                        layoutForm.layoutRoot.setBackgroundResource(
                            if ("submit_form" == item.msgContentBean?.type)
                                R.drawable.star_shape_c6e5ff_5dp
                            else 0
                        )
                        layoutForm.layoutRoot.setPadding(
                            if ("submit_form" == item.msgContentBean?.type) dp7 else 0,
                            if ("submit_form" == item.msgContentBean?.type) dp7 else 0,
                            if ("submit_form" == item.msgContentBean?.type) dp7 else 0,
                            if ("submit_form" == item.msgContentBean?.type) dp7 else 0
                        )
                        // 40 raw pixels narrower than the bubble limit, to leave room inside the
                        // form padding.
                        layoutForm.tvForm.maxWidth = contentMaxWidth - 40
                    }
                    else ->
                        run {
                            val layoutMsgTxt: StarItemMsgTxtBinding =
                                DataBindingUtil.inflate(
                                    LayoutInflater.from(
                                        context
                                    ), R.layout.star_item_msg_txt, null, false
                                )
                            helper.setVisible(R.id.img_triangle, true)
                            itemView = layoutMsgTxt.root
                            // Falls back to msgContentBean.msg_type when type is null, and to ""
                            // when both are null. Any other value leaves the default texts and
                            // visibility of the inflated layout.
                            when (msgContentBean?.type ?: msgContentBean?.msg_type ?: "") {
                                "evaluate" -> {
                                    layoutMsgTxt.tvContent.text = context.getString(R.string.str_HelloPleaseCommentService)
                                    layoutMsgTxt.tvOtherType.text = context.getString(R.string.str_serviceEvaluation)
                                    layoutMsgTxt.tvOtherType.visibility = View.VISIBLE
                                    layoutMsgTxt.tvContent.visibility = View.VISIBLE
                                }
                                "order" -> {
                                    layoutMsgTxt.tvContent.visibility = View.GONE
                                    layoutMsgTxt.tvOtherType.text = context.getString(R.string.str_formFillOut)
                                    layoutMsgTxt.tvOtherType.visibility = View.VISIBLE
                                    // Here the triangle is made visible just above and then hidden
                                    // for an order-link bubble.
                                    helper.setGone(R.id.img_triangle, true)
                                }
                            }
                            // The title passed to the web page is whatever tvOtherType shows at
                            // click time, for example the evaluation or form-fill label set above.
                            layoutMsgTxt.tvOtherType.setOnClickListener {
                                PublicWebActivity.start(
                                    context,
                                    item.msgContentBean.url,
                                    layoutMsgTxt.tvOtherType.text.toString()
                                )
                            }
                        }
                }
                // Padding is cleared so the inflated layout brings its own spacing. The view
                // chosen by the branches above is appended.
                val content = helper.getView<LinearLayout>(R.id.layout_content)
                content.setPadding(0, 0, 0, 0)
                content.addView(itemView)
            }
            13 -> {
                //用户表单消息
                helper.setVisible(R.id.img_triangle, true)
                // A user-side form message is shown as a form link when msg_content.msg_type is
                // "player_work_order", or as a read-only comment card when it is "player_comment".
                // Other values add nothing.
                if ("player_work_order" == item.msgContentBean?.msg_type ?: "") {
                    val layoutForm: StarLayoutFormBinding = DataBindingUtil.inflate(
                        LayoutInflater.from(
                            context
                        ), R.layout.star_layout_form, null, false
                    )
                    // A missing title falls back to the generic form-details label, and that label
                    // also becomes the web page title on click.
                    layoutForm.tvForm.text = item.msgContentBean.title ?: context.getString(
                        R.string.str_formDetails
                    )
                    layoutForm.tvForm.setOnClickListener {
                        PublicWebActivity.start(
                            context,
                            item.msgContentBean.jump_url,
                            layoutForm.tvForm.text.toString()
                        )
                    }

                    val content = helper.getView<LinearLayout>(R.id.layout_content)
                    content.setPadding(0, 0, 0, 0)
                    content.addView(layoutForm.root)
                } else if ("player_comment" == item.msgContentBean?.msg_type ?: "") {
                    val layoutComment: StarItemMsgServiceCommentBinding =
                        DataBindingUtil.inflate(
                            LayoutInflater.from(
                                context
                            ), R.layout.star_item_msg_service_comment, null, false
                        )
                    helper.setVisible(R.id.img_triangle, true)
                    helper.setGone(R.id.img_status, true)
                    // Missing star values show as 5, so a comment without scores appears as full
                    // marks.
                    layoutComment.ratingBar.setRating((item.msgContentBean.star ?: 5).toFloat())
                    layoutComment.ratingBarGame.setRating(
                        (item.msgContentBean.game_star ?: 5).toFloat()
                    )
                    helper.setVisible(R.id.tv_commentContent, true)
                    helper.setText(R.id.tv_commentContent, context.getString(R.string.star_thankYouForYourComments))
                    // This branch uses a 15 px top inset where the other branches use zero
                    // padding.
                    helper.getView<LinearLayout>(R.id.layout_content).setPadding(0, 15, 0, 0)
                    helper.getView<LinearLayout>(R.id.layout_content).addView(layoutComment.root)
                }
            }
        }
    }

    /**
     * 加载自动化流程消息
     * sessionEndSeq 会话结束的消息sequences
     */
    fun bindAutomateFlowMsg(holder: BaseViewHolder, item: Message, sessionEndSeq: Long?) {
        // Draws an automated-flow card. The steps come from the first entry of
        // webContentBean.data, and AutoFlowAdapter shows their outputs. The status is tracked on
        // item.webInfoBean, so it survives rebinding the same Message object.
        holder.setText(R.id.tv_nickName, robotNickName ?: context.getString(R.string.star_customerServiceRobot))
        GlideUtils.load(
            context.applicationContext,
            holder.getView(R.id.img_caver),
            robotAvatar,
            corner = 4f,
            placeholder = R.mipmap.star_robot_header
        )


        val layoutMsgContent = holder.getView<ConstraintLayout>(R.id.layout_msg_content)
        layoutMsgContent.minWidth = contentMaxWidth
        layoutMsgContent.maxWidth = contentMaxWidth
        val rvAutoFlow = holder.getView<RecyclerView>(R.id.rv_autoFlow)
        val webContentBean = item.webInfoBean.webContentBean
        // Only the first data element is used, and a null or missing list leaves both the name and
        // the adapter empty.
        val data = webContentBean?.data?.get(0)
        val adapterAutoFlow = AutoFlowAdapter(
            viewModel,
            item.message_id,
            item.webInfoBean,
            item.webInfoBean.status
        )
        rvAutoFlow.adapter = adapterAutoFlow
        holder.setText(R.id.tv_autoFlow_name, data?.desc)
        adapterAutoFlow.setNewInstance(data?.output)

        wLog("sessionEndSeq:$sessionEndSeq---seq:${item.seq}--status:${item.webInfoBean.status}")

        // When the session ended at a later sequence than this message, for example sessionEndSeq
        // 120 against seq 100, the flow is set to status 2 (every step disabled) both in the
        // adapter and on the item, so later binds skip the network lookup.
        if (sessionEndSeq != null && sessionEndSeq > item.seq && item.webInfoBean.status != 2) {
            adapterAutoFlow.setStatus(2)
            //自助流程全部禁用
            item.webInfoBean.status = 2
            adapterAutoFlow.notifyDataSetChanged()
        } else {
            // loadStatus acts as a once-only latch. After the first request is sent it is no
            // longer null, so scrolling the cell back into view does not repeat
            // getMsgViewConfigInfo.
            if (item.webInfoBean.status == 2 || item.webInfoBean.loadStatus != null) return
            item.webInfoBean.loadStatus = 1
            viewModel?.getMsgViewConfigInfo(arrayListOf(item.message_id)) {
                chatControlAutoFlowConfigResult(item, adapterAutoFlow, item.webInfoBean, rvAutoFlow, it)
            }
        }
    }

    /**
     * webView
     */
    @SuppressLint("This_JavascriptInterface", "SetJavaScriptEnabled", "AddJavascriptInterface")
    fun bindWebViewData(activity: NewChatActivity, holder: BaseViewHolder, item: Message) {
        holder.setText(R.id.tv_nickName, robotNickName ?: context.getString(R.string.star_customerServiceRobot))
        GlideUtils.load(
            context.applicationContext,
            holder.getView(R.id.img_caver),
            robotAvatar,
            corner = 4f,
            placeholder = R.mipmap.star_robot_header
        )

        val mWebView = holder.getView<MyWebView>(R.id.webView_msg)
        val progressBar = holder.getView<ProgressBar>(R.id.progress_bar)
        // The web page is allowed 40 px more than other bubble content.
        val params: ViewGroup.LayoutParams = mWebView.layoutParams
        params.width = contentMaxWidth + 40
        mWebView.layoutParams = params
        // The bridge is exposed to page scripts as window.android. webClickImg relies on this name
        // to call viewLargerPicture from injected image click handlers.
        mWebView.addJavascriptInterface(
            MsgJavaScriptInterface(
                activity,
                mWebView,
                progressBar,
                jsCallback,
                item
            ), "android"
        )
        mWebView.setWebViewClient(msgWebViewClient)
        // When webInfoBean or its url is null nothing is loaded, so the view keeps whatever it
        // showed before.
        item.webInfoBean?.url?.let {
            wLog("加载网页消息：$it")
            mWebView.loadUrl(it)
        }
    }

    /**
     * js回调处理
     * callback 前端回调函数
     */
    private val jsCallback: JsCallback = object : JsCallback {

        // GlobalScope.launch with no dispatcher runs jsCallbackHandler on the default background
        // dispatcher, not on the main thread. The work is tied to no lifecycle.
        override fun jsCallback(webView: MyWebView, key: Int, value: Any, callback: String?) {
            GlobalScope.launch {
                jsCallbackHandler(key, this@ChatControl, webView, value, callback)
            }
        }
    }

    /**
     * 执行js方法
     */
    internal fun executeJSFun(mWebView: MyWebView, parameter: Any?, executeJS: String?) {
        wLog("执行js方法-parameter：$parameter>>executeJS:$executeJS")
        // Builds a call of the form fn('parameter'), with the parameter's string form placed
        // inside single quotes. evaluateJavascript is used from API 19, and older versions fall
        // back to a javascript: URL. A null function name does nothing.
        executeJS?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mWebView.evaluateJavascript("$it('$parameter')", null)
            } else {
                mWebView.loadUrl("javascript:$it('$parameter')")
            }
        }
    }

    /**
     * MyWebViewClient
     */
    private val msgWebViewClient: WebViewClient = object : WebViewClient() {
        // The scripts run only after the page has loaded, because they walk the img elements that
        // already exist. webImgReset runs before webClickImg, though the two are independent.
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            wLog("网页类型消息加载-onPageFinished-url:$url")
            // html加载完成之后，处理html中的image标签
            webImgReset(view)
            webClickImg(view)
        }

        // Any URL starting with "http", which includes https, is handed to JumpUtils and true
        // stops the WebView from navigating. Other schemes are loaded into the same WebView, after
        // which the default result is returned.
        override fun shouldOverrideUrlLoading(webView: WebView?, request: WebResourceRequest?): Boolean {
            request?.url?.toString()?.let {
                if (it.startsWith("http")) {
                    JumpUtils.jump(0, it)
                    return true
                }
                webView?.loadUrl(it)
            }
            return super.shouldOverrideUrlLoading(webView, request)
        }
    }

    /**
     * 发送消息状态标识
     */
    fun setMessageStatus(holder: BaseViewHolder, message: Message) {
        // Only cells of view type 0 show send status. Every other view type returns without
        // changing the progress bar or the status icon.
        when (holder.itemViewType) {
            0 -> {
            }
            else -> {
                return
            }
        }
        val msgStatus = message.msg_status
        wLog("消息状态 seq:${message.seq}>>msgStatus:$msgStatus>>>read_num:${message.read_num}>>>msgType:${message.msg_type}")
        when (msgStatus) {
            Constants.SEND_MESSAGE_LOADING -> {
                holder.setVisible(R.id.progress_bar, true)
                holder.setGone(R.id.img_status, true)

            }
            Constants.SEND_MESSAGE_FAILED, Constants.SEND_MESSAGE_TO_BE_SENT -> {
                holder.setGone(R.id.progress_bar, true)
                holder.setVisible(R.id.img_status, true)
                holder.setImageResource(R.id.img_status, R.mipmap.star_warning_red)
            }
            // A sent message shows a read tick only when isShowReadStatus is set. read_num 0
            // selects the unread icon, and any other value the read icon.
            Constants.SEND_MESSAGE_SUCCESS -> {
                holder.setGone(R.id.progress_bar, true)
                holder.setVisible(R.id.img_status, isShowReadStatus)
                holder.setImageResource(
                    R.id.img_status,
                    if (message.read_num == 0) R.mipmap.star_ic_cb_0
                    else
                        R.mipmap.star_ic_cb_1
                )
            }
            else -> {
                // For msg_type 17, or status values 7 and 8, the icon is shown but only switched
                // to the read image when read_num is positive. Otherwise it keeps the image it
                // already had.
                if (message.msg_type == 17 || msgStatus == 7 || msgStatus == 8) {
                    holder.setVisible(R.id.img_status, isShowReadStatus)
                    holder.setGone(R.id.progress_bar, true)
                    if (message.read_num > 0) {
                        holder.setImageResource(
                            R.id.img_status,
                            R.mipmap.star_ic_cb_1
                        )
                    }
                } else {
                    holder.setGone(R.id.img_status, true)
                    holder.setGone(R.id.progress_bar, true)
                }
            }
        }
    }

    /**
     * 获取文本消息内容
     */
    fun buildContent(firstName: String?, lastName: String?, message: Message): String {
        // Returns contentTxt only for msg_type 1003. Every other type yields an empty string,
        // whatever names are passed.
        return if (1003 == message.msg_type) {
            message.contentTxt
        } else {
            ""
        }
    }

    /**
     * 根据消息中的图片路径 放大图片
     */
    fun preViewImg(
        msgList: List<Message>,
        pos: Int = 0,
        currentImgPath: String?,
        msgId: String? = null,
        imgListBean: ImgListBean? = null,
        source: Int = 0
    ) {
        // Flattens every image and video across msgList into one list for the viewer and finds
        // where the tapped item sits. index stays -1 when nothing matches.
        val newMsgList = mutableListOf<ImgListBean>()
        var index = -1
        // msg_type 16 is the type msgWithdraw sends, so those are excluded. A message qualifies if
        // it has any local or remote image or video path, or parsed beans.
        msgList.filter {
            it.msg_type != 16 && (!TextUtils.isEmpty(it.image_path) || !TextUtils.isEmpty(it.image_url) ||
                    !TextUtils.isEmpty(it.video_path) || !TextUtils.isEmpty(it.video_url) || it.imgListBean != null)
        }.apply {
            forEach { bean ->
                if (bean.imgListBean != null) {
                    //解析出的信息
                    newMsgList.addAll(bean.imgListBean!!.filter {
                        it.imgType < 2
                    })
                } else {
                    // Without a video path the message becomes one image bean, using the local
                    // path first and then the URL. With a video the thumbnail becomes imgPath and
                    // imgType is 1.
                    if (TextUtils.isEmpty(bean.video_path) && TextUtils.isEmpty(bean.video_url))
                        newMsgList.add(ImgListBean(
                            if (!TextUtils.isEmpty(bean.image_path)) bean.image_path else bean.image_url,
                            null,
                            null,
                            0,
                            bean.message_id,
                            bean.name,
                            bean.sendTime,
                            bean.headUrl
                        ))
                    else
                        newMsgList.add(ImgListBean(
                            if (!TextUtils.isEmpty(bean.video_thumb_path)) bean.video_thumb_path else bean.video_thumb_url,
                            videoUrl = bean.video_path ?: bean.video_url,
                            imgType = 1,
                            msgId = bean.message_id,
                            contentAuthor = bean.name,
                            sendTime = bean.sendTime,
                            headUrl = bean.headUrl
                        ))
                }
            }

            // return@forEachIndexed only skips to the next element, so the index == -1 check is
            // what keeps the first match. Source 1 matches on path and message id only. Otherwise
            // bean equality may stand in for the path, and the id defaults to
            // msgList[pos].message_id.
            if (source == 1) {
                newMsgList.forEachIndexed { index2, listBean ->
                    if (index == -1 && listBean.imgPath == currentImgPath && listBean.msgId == msgId) {
                        index = index2
                        return@forEachIndexed
                    }
                }
            } else {
                newMsgList.forEachIndexed { index2, listBean ->
                    if (index == -1 && (listBean.imgPath == currentImgPath || (imgListBean != null && listBean == imgListBean)) && listBean.msgId == (msgId ?: msgList[pos].message_id)) {
                        index = index2
                        return@forEachIndexed
                    }
                }
            }
        }
        // The list is passed as a Gson JSON string along with the start index. An empty list opens
        // nothing.
        if (newMsgList.size > 0) NPreViewActivity.start(context, index, gson.toJson(newMsgList))
    }

    /**
     * update History data msg status
     * 更新加载中的信息
     */
    fun updateHistoryMsgStatus(listMsg: LinkedList<Message>): LinkedList<Message> {
        // After a reload of history, any message still marked loading cannot be in flight, so it
        // is turned into failed. The object is changed in place and also stored at the first
        // position with the same message_id.
        listMsg.filter {
            Constants.SEND_MESSAGE_LOADING == it.msg_status
        }.forEach {
            //获取需要修改的下标
            val rightPosition = listMsg.indexOfFirst { msg -> msg.message_id == it.message_id }
            //重置  发送中状态
            if (rightPosition > -1) {
                it.msg_status = Constants.SEND_MESSAGE_FAILED
                listMsg[rightPosition] = it
            }
        }
        return listMsg
    }

    /**
     * 打开摄像头拍摄图片和视频
     */
    fun openCamera(activity: AppCompatActivity, msg: Message, callback: Callback) {
        // max_media_size is read as KB and multiplied by 1024 for the picker, so 2048 KB becomes
        // 2097152. Without app config the limit passed is 0.
        val maxMediaSize = MConstant.appConfigBean?.max_media_size ?: 0 //文件大小 单位 KB
        PictureSelection.pictureBuild(activity)
            .setMaxVideoFileSize(maxMediaSize * 1024)
            .setMaxImgFileSize(maxMediaSize * 1024)
            .isCompression(true)
            .setMimeType(4)
            .build()
            .openCamera {
                chatControlOpenCameraResult(activity, maxMediaSize, this, msg, callback)
            }
    }

    /**
     * 打开手机相册选择照片和视频
     */
    fun openPhoto(activity: AppCompatActivity, msg: Message, callback: Callback) {
        // Uses the same size rule and mime setting as openCamera but opens the gallery. The result
        // goes to chatControlOpenPhotoResult.
        val maxMediaSize = MConstant.appConfigBean?.max_media_size ?: 0
        PictureSelection.pictureBuild(activity)
            .isCompression(true)
            .setMaxVideoFileSize(maxMediaSize * 1024)
            .setMaxImgFileSize(maxMediaSize * 1024)
            .setMimeType(4)
            .build()
            .openPhoto {
                chatControlOpenPhotoResult(activity, maxMediaSize, this, msg, callback)
            }
    }

    /**
     * 格式化数据 富文本解析成ImgListBean集合
     * @param message 消息主体
     * @param isReply 是否引用回复消息解析
     */
    fun formattingData(message: Message, isReply: Boolean = false): Message {
        wLog("seq:${message.seq}\nisReply:$isReply\nmessage.msg_status:${message.msg_status}\nmessage.itemType:${message.itemType}")
        //自己发送且未发送成功的消息(contentType 2 除外) 不解析数据
        if (isReply || Constants.SEND_MESSAGE_SUCCESS == message.msg_status || MConstant.cusResultBean?.session_id != message.sender || message.contentType == 2) {
            // A non-null imgListBean means the message was already parsed, so later binds reuse
            // the cached list.
            if (message.imgListBean == null) {
                wLog("seq:${message.seq}--message.content:${message.content}")
                val listImgBeans: MutableList<ImgListBean> = mutableListOf()

                // contentType 3 and itemType 4 go through the HTML-to-spanned path. Robot replies
                // (itemType 4 with contentType 2) prefer robotContentMsgBean.text over content.
                if (message.contentType == 3 || 4 == message.itemType) {
                    val msgContent = if (4 == message.itemType && message.contentType == 2 &&
                        message.robotContentMsgBean != null && message.robotContentMsgBean!!.text != null
                    ) {
                        message.robotContentMsgBean!!.text
                    } else message.content

                    val spannedContent = WCommonUtil.htmlToString(msgContent)
                    val msgContentHtml = WCommonUtil.removeStartEndLineWrap(spannedContent)
                    // If either conversion gives null the message is returned with imgListBean
                    // still null, so the next call tries again.
                    if (spannedContent == null || msgContentHtml == null) return message
                    var txtContent = msgContentHtml
                    //找到富文本中需要插入图片的位置
                    val c = '\uFFFC'
                    var imgPosition: Int = -1
                    for (i in 0 until txtContent.length) {
                        if (txtContent[i] == c) {
                            imgPosition = i
                            break
                        }
                    }
                    // index is the length of the whole converted text. offset tracks where the
                    // remaining text starts inside it.
                    val index = msgContentHtml.length
                    wLog("seq:${message.seq}" + "  msgContent:" + msgContent + "\nindexOf:$imgPosition")
                    if (imgPosition == -1) {
                        return message
                    }

                    var newTxt = ""
                    //剩余文字在原文中的起始位置
                    var offset = 0
                    val split = msgContent.split("<img")
                    //互相切片,最后一个片段
                    split.forEachIndexed { i, _ ->
                        txtContent = if (imgPosition != -1) {
                            txtContent.subSequence(0, imgPosition)
                        } else {
                            txtContent
                        }
                        //文字内容
                        if (!TextUtils.isEmpty(txtContent))
                            listImgBeans.add(
                                ImgListBean(
                                    null,
                                    null,
                                    null,
                                    2,
                                    message.message_id,
                                    message.name,
                                    message.sendTime,
                                    message.headUrl,
                                    txtContentCharSequence = txtContent
                                )
                            )
                        imgPosition += 1
                        //去除已经处理过的文字
                        txtContent = if (offset + imgPosition < index) {
                            offset += imgPosition
                            txtContent =
                                msgContentHtml.subSequence(offset, index)
                            imgPosition = -1
                            for (j in txtContent.indices) {
                                if (txtContent[j] == c) {
                                    imgPosition = j
                                    break
                                }
                            }
                            txtContent
                        } else {
                            imgPosition = -1
                            newTxt
                        }

                        // The final split piece has no successor, so the number of image beans is
                        // one less than the number of pieces.
                        if (i < split.size - 1) {
                            val element = split[i + 1]
                            val bean =
                                ImgListBean(
                                    null,
                                    null,
                                    null,
                                    0,
                                    message.message_id,
                                    message.name,
                                    message.sendTime,
                                    message.headUrl
                                )
                            //解析图片的宽度和高度
                            if (element.contains("src=\"")) {
                                //图片
                                bean.imgPath = element.split("src=\"")[1].split("\"")[0]
                            }

                            // The thumbnail is read from a "thumbUrl:" entry, up to the next
                            // semicolon.
                            if (element.contains("thumbUrl:")) {
                                //图片
                                bean.thumbPath = element.split("thumbUrl:")[1].split(";")[0]
                            }


                            // Sizes come from an inline style with imgWidth:NNpx and
                            // imgHeight:NNpx, or else from attributes. A value that is not numeric
                            // leaves the bean's width or height as it was.
                            if (element.contains("style=\"")) {
                                val style = element.split("style=\"")[1]
                                if (style.contains("imgWidth:")) {
                                    val imgWidth = style.split("imgWidth:")[1].split("px")[0]
                                    if (WCommonUtil.isNumeric(imgWidth))
                                        bean.width = imgWidth.toFloat()
                                }

                                if (style.contains("imgHeight:")) {
                                    val imgHeight = style.split("imgHeight:")[1].split("px")[0]
                                    if (WCommonUtil.isNumeric(imgHeight))
                                        bean.height = imgHeight.toFloat()
                                }
                            } else {
                                // imgwidth= is checked before width= because the substring width="
                                // also occurs inside imgwidth=".
                                if (element.contains("imgwidth=\"")) {
                                    val imgwidth = element.split("imgwidth=\"")[1].split("\"")[0]
                                    if (WCommonUtil.isNumeric(imgwidth)) bean.width =
                                        imgwidth.toFloat()
                                } else if (element.contains("width=\"")) {
                                    val imgwidth = element.split("width=\"")[1].split("\"")[0]
                                    if (WCommonUtil.isNumeric(imgwidth)) bean.width =
                                        imgwidth.toFloat()
                                }

                                if (element.contains("height=\"")) {
                                    val height = element.split("height=\"")[1].split("\"")[0]
                                    if (WCommonUtil.isNumeric(height)) bean.height =
                                        height.toFloat()
                                }
                            }

                            listImgBeans.add(bean)
                        }
                    }
                } else {
                    // The simpler path splits the raw content on '>' and looks at how each piece
                    // starts. A piece that matches none of the four tag prefixes, including plain
                    // text outside tags, adds no bean.
                    message.content.split(">").forEachIndexed { i, s1 ->
                        if (!TextUtils.isEmpty(s1)) {
                            //文字内容
                            val bean =
                                ImgListBean(
                                    null,
                                    null,
                                    null,
                                    0,
                                    message.message_id,
                                    message.name,
                                    message.sendTime,
                                    message.headUrl
                                )
                            // The '>' removed by the split is added back so each piece can be
                            // checked as a complete opening tag.
                            var txtContent = s1 + ">"

                            //有2个标签
                            if (txtContent.startsWith("<a")) {
                                //检测超链接
                                txtContent = txtContent + message.content.split(">")[i + 1] + ">"
                                wLog("超链接 解析 txtContent：$txtContent")
                                bean.imgType = 3
                                bean.txtContent = txtContent
                                listImgBeans.add(bean)
                                return@forEachIndexed
                            }

                            if (txtContent.startsWith("<text")) {
                                //检测发生换行
                                txtContent = txtContent.split("<text ")[1].split(">")[0]
                                bean.imgType = 2
                                bean.txtContent = txtContent
                                listImgBeans.add(bean)
                                return@forEachIndexed
                            }

                            if (txtContent.startsWith("<img")) {
                                //检测img
                                val msgContent = txtContent.replace("\"", "")
                                txtContent =
                                    msgContent.split("<img ")[1].split(">")[0]
                                bean.imgType = 0
                                txtContent.split(" ").forEachIndexed { index, _ ->
                                    if (txtContent.split(" ")[index].startsWith("src=")) {
                                        bean.imgPath =
                                            txtContent.split(" ")[index].split("src=")[1]
                                    } else if (txtContent.split(" ")[index].startsWith("data-src=")) {
                                        bean.thumbPath =
                                            txtContent.split(" ")[index].split("data-src=")[1]
                                    } else if (txtContent.split(" ")[index].startsWith("imgWidth=")) {
                                        txtContent.split(" ")[index].split("imgWidth=")[1].let {
                                            if (!TextUtils.isEmpty(it) && it != "null" && WCommonUtil.isNumeric(
                                                    it
                                                )
                                            ) bean.width = it.toFloat()
                                        }
                                    } else if (txtContent.split(" ")[index].startsWith("width=")) {
                                        txtContent.split(" ")[index].split("width=")[1].let {
                                            if (!TextUtils.isEmpty(it) && it != "null" && WCommonUtil.isNumeric(
                                                    it
                                                )
                                            ) bean.width = it.toFloat()
                                        }
                                    } else if (txtContent.split(" ")[index].startsWith("imgHeight=")) {
                                        txtContent.split(" ")[index].split("imgHeight=")[1].let {
                                            if (!TextUtils.isEmpty(it) && it != "null" && WCommonUtil.isNumeric(
                                                    it
                                                )
                                            ) bean.height = it.toFloat()
                                        }
                                    } else if (txtContent.split(" ")[index].startsWith("height=")) {
                                        txtContent.split(" ")[index].split("height=")[1].let {
                                            if (!TextUtils.isEmpty(it) && it != "null" && WCommonUtil.isNumeric(
                                                    it
                                                )
                                            ) bean.height = it.toFloat()
                                        }
                                    }
                                }
                                listImgBeans.add(bean)
                                return@forEachIndexed
                            }

                            // A video tag becomes a type 1 bean. data-image supplies the thumbnail
                            // shown in the list.
                            if (txtContent.startsWith("<video")) {
                                //检测视频
                                val msgContent = txtContent.replace("\"", "")
                                txtContent =
                                    msgContent.split("<video")[1].split(">")[0]
                                bean.imgType = 1
                                txtContent.split(" ").forEachIndexed { index, _ ->
                                    if (txtContent.split(" ")[index].startsWith("src=")) {
                                        bean.videoUrl = txtContent.split(" ")[index].split("src=")[1]
                                    } else if (txtContent.split(" ")[index].startsWith("data-image=")) {
                                        bean.imgPath =
                                            txtContent.split(" ")[index].split("data-image=")[1]
                                    } else if (txtContent.split(" ")[index].startsWith("width=")) {
                                        txtContent.split(" ")[index].split("width=")[1].let {
                                            if (!TextUtils.isEmpty(it) && it != "null" && WCommonUtil.isNumeric(
                                                    it
                                                )
                                            ) bean.width = it.toFloat()
                                        }
                                    } else if (txtContent.split(" ")[index].startsWith("height=")) {
                                        txtContent.split(" ")[index].split("height=")[1].let {
                                            if (!TextUtils.isEmpty(it) && it != "null" && WCommonUtil.isNumeric(
                                                    it
                                                )
                                            ) bean.height = it.toFloat()
                                        }
                                    } else if (txtContent.split(" ")[index].startsWith("duration=")) {
                                        // The first numeric duration also fills message.duration,
                                        // but only while it is still 0. "12.7" becomes 12 through
                                        // toFloat().toInt().
                                        txtContent.split(" ")[index].split("duration=")[1].let {
                                            if (!TextUtils.isEmpty(it) && WCommonUtil.isNumeric(
                                                    it
                                                ) && it != "null" && message.duration == 0
                                            ) {
                                                bean.duration = it
                                                message.duration = it.toFloat().toInt()
                                            }
                                        }
                                    }
                                }
                                listImgBeans.add(bean)
                            }
                        }
                    }
                }

                // Stored even when empty, which marks the message as parsed so the work is not
                // repeated.
                message.imgListBean = listImgBeans
            }
        }
        return message
    }

    /**
     * 格式化文本内容
     * @param message 消息体
     */
    fun formattingContent(message: Message): Message {
        // A non-empty replyFormatContent is treated as already built and returned unchanged.
        if (!TextUtils.isEmpty(message.replyFormatContent)) return message

        val builder = java.lang.StringBuilder()
        // Uses the same '>' split as formattingData but builds one preview string: link tags are
        // kept as HTML, text tags are unwrapped, and media become localized image and video
        // labels.
        message.content.split(">").forEachIndexed { i, s ->
            if (!TextUtils.isEmpty(s)) {
                //文字内容
                var txtContent = s + ">"
                //有2个标签
                if (txtContent.startsWith("<a")) {
                    //检测超链接
                    txtContent = txtContent + message.content.split(">")[i + 1] + ">"
                    wLog("被引用的超链接 解析 txtContent：$txtContent")
                    builder.append(txtContent)
                    return@forEachIndexed
                }

                if (txtContent.startsWith("<text")) {
                    //检测发生换行
                    txtContent =
                        txtContent.split("<text ")[1].split(">")[0]
                    builder.append(txtContent)
                    return@forEachIndexed
                }

                if (txtContent.startsWith("<img")) {
                    builder.append(context.getString(R.string.star_label_img))
                    return@forEachIndexed
                }

                if (txtContent.startsWith("<video")) {
                    builder.append(context.getString(R.string.star_label_video))
                    return@forEachIndexed
                }
            }
        }
        message.replyFormatContent = builder.toString()

        return message
    }

    /**
     * The adaptation of the picture proportion
     * 图片尺寸适配
     * type 0,原画 1，宽适配 2，高适配
     */
    private fun getImgWidthAndHeight(
        width: Float,
        height: Float,
        deviceWidth: Float = dWidth,
        deviceHeight: Float = dHeight,
        type: Int = 0
    ): Array<Float> {
        // Returns width and height for a media box. A missing dimension fills the whole box, type
        // 1 fits the width, type 2 fits the height, and type 0 shrinks only when the image is too
        // large.
        var imgWidth = width
        var imgHeight = height
        // A zero width or height means the size is unknown, so the full deviceWidth by
        // deviceHeight box is used.
        if (imgWidth == 0f || imgHeight == 0f) {
            imgWidth = deviceWidth
            imgHeight = deviceHeight
        } else {
            when (type) {
                1 -> {
                    // Width fit: 300x600 in a 645-wide box gives a height of 645*600/300 = 1290
                    // and a width of 645, even when that is taller than deviceHeight.
                    imgHeight = deviceWidth * imgHeight / imgWidth
                    imgWidth = deviceWidth
                }
                2 -> {
                    // Height fit: 800x400 with a 500 high box gives a width of 800*500/400 = 1000
                    // and a height of 500.
                    imgWidth = imgWidth * deviceHeight / imgHeight
                    imgHeight = deviceHeight
                }
                else -> {
                    /**
                     * 1：说明这张图属于宽超出
                     * 这里的处理方案就是将图片的宽度固定为屏幕宽度
                     * 高度按照相同比例进行缩放计算
                     */
                    if (imgWidth > deviceWidth && imgHeight < deviceHeight) {
                        // Too wide only: 1200x150 in a 645x600 box gives a height of 645*150/1200
                        // = 80.625 and a width of 645.
                        imgHeight = deviceWidth * imgHeight / imgWidth
                        imgWidth = deviceWidth
                    } else if (imgWidth < deviceWidth && imgHeight > deviceHeight) {
                        /**
                         * 2：说明这张图属于高垂直超出
                         * 如果宽度没有超出，但是高度却超出了
                         * 这里就将高度固定为指定高度
                         */
                        imgHeight = deviceHeight
                    } else if (imgWidth < deviceWidth && imgHeight < deviceHeight) {
                        /**
                         * 3：说明这张图宽、高都没有超出
                         * 这里就按照图片大小展示即可，不做任何缩放
                         */
                    } else if (imgWidth > deviceWidth && imgHeight > deviceHeight) {
                        /**
                         * 4：宽、高都超出了
                         * 宽度固定为屏幕宽度，高度等比例缩放
                         */
                        imgHeight = deviceWidth * imgHeight / imgWidth
                        imgWidth = deviceWidth
                    }
                }
            }
        }

        // A dimension exactly equal to the box edge matches none of the four branches, so the
        // original size is returned unchanged.
        return arrayOf(imgWidth, imgHeight)
    }

    /**
     * 解析html富文本，使用默认的显示宽高
     */
    fun analysisRichText(
        allMsg: List<Message>,
        message: Message,
        layoutContent: LinearLayout,
        isSendMsg: Boolean = false,
        isReply: Boolean = false
    ) {
        // Convenience overload that uses dWidth, dHeight and the list layout type 0.
        analysisRichText(allMsg, message, layoutContent, isSendMsg, isReply, dWidth, dHeight, 0)
    }

    /**
     * 解析html富文本
     * @param type 0.会话列表 信息 1，回复信息
     */
    fun analysisRichText(
        allMsg: List<Message>,
        message: Message,
        layoutContent: LinearLayout,
        isSendMsg: Boolean = false,
        isReply: Boolean = false,
        deviceWidth: Float = dWidth,
        deviceHeight: Float = dHeight,
        type: Int = 0
    ) {
        // Only contentType 2 and 3 are drawn here, and the container is cleared first so rebinding
        // does not add views twice. Other types leave layoutContent as it was.
        if (3 == message.contentType || 2 == message.contentType) {
            layoutContent.removeAllViews()
            layoutContent.visibility = View.VISIBLE
            //重置视图
            if (isSendMsg) {
                // Media the user sent is drawn straight from message fields without parsing. A
                // single image is shown unless the message carries a video path or its first bean
                // is a video.
                val currentImgBean = message.imgListBean
                if (TextUtils.isEmpty(message.video_path) && TextUtils.isEmpty(message.video_url) &&
                    (currentImgBean == null || currentImgBean[0].imgType != 1)
                ) {

                    ImageLoadView(context).let { imageLoadView ->
                        imageLoadView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        // Local image dimensions are sized with the type chosen by the caller, so
                        // list and reply cells can use different boxes.
                        val size = getImgWidthAndHeight(
                            message.imageWidth,
                            message.imageHeight,
                            deviceWidth,
                            deviceHeight,
                            type
                        )
                        layoutContent.addView(
                            imageLoadView,
                            FrameLayout.LayoutParams(
                                size[0].toInt(),
                                size[1].toInt()
                            ).apply {
                                gravity = Gravity.LEFT
                                setMargins(10, 10, 10, 10)
                            })
                        //加载图片
                        GlideUtils.imgLoad(
                            imageLoadView,
                            message.thumbPath,
                            corner = 2f,
                            placeholder = R.mipmap.star_ic_img_placeholder
                        )
                        // The tapped bean is passed so preViewImg can match it by equality when
                        // the path alone does not.
                        imageLoadView.setOnClickListener {
                            preViewImg(
                                allMsg,
                                currentImgPath = message.imgPath,
                                msgId = message.message_id,
                                imgListBean = currentImgBean?.get(0)
                            )
                        }

                        imageLoadView.setOnLongClickListener {
                            msgOnLongListener?.back(
                                0,
                                layoutContent,
                                message
                            )
                            return@setOnLongClickListener true
                        }
                    }
                } else {
                    // A video is drawn as a FrameLayout that stacks the thumbnail, a centered play
                    // icon and a duration label in the bottom-right corner.
                    FrameLayout(context).let {
                        layoutContent.addView(it, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        ImageView(context).let { videoThumbView ->
                            videoThumbView.scaleType = ImageView.ScaleType.CENTER_CROP
                            videoThumbView.setOnClickListener {
                                preViewImg(
                                    allMsg,
                                    currentImgPath = message.videoImgPath,
                                    msgId = message.message_id,
                                    imgListBean = currentImgBean?.get(0)
                                )
                            }
                            videoThumbView.setOnLongClickListener {
                                msgOnLongListener?.back(
                                    0,
                                    layoutContent,
                                    message
                                )
                                return@setOnLongClickListener true
                            }

                            // The thumbnail's own dimensions are used, so a missing size falls
                            // back to the full media box.
                            val size = getImgWidthAndHeight(
                                message.videoThumbWidth,
                                message.videoThumbHeight,
                                deviceWidth,
                                deviceHeight,
                                type
                            )
                            it.addView(
                                videoThumbView, FrameLayout.LayoutParams(
                                    size[0].toInt(),
                                    size[1].toInt()
                                ).apply {
                                    gravity = Gravity.RIGHT
                                    setMargins(10, 10, 10, 10)
                                }
                            )
                            GlideUtils.load(
                                context,
                                imgView = videoThumbView,
                                url = message.videoImgPath,
                                corner = 2f,
                                placeholder = R.mipmap.star_ic_img_placeholder
                            )
                        }

                        ImageView(context).let { videoView ->
                            videoView.setImageResource(R.mipmap.star_video_play)
                            it.addView(
                                videoView, FrameLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    gravity = Gravity.CENTER
                                }
                            )
                        }

                        // Util.second2Time formats message.duration for the bottom-right label.
                        TextView(context).let { videoTime ->
                            videoTime.text = Util.second2Time(message.duration)
                            videoTime.textSize = 12f
                            videoTime.setTextColor(ContextCompat.getColor(context, R.color.star_DBDBDB))
                            it.addView(
                                videoTime, FrameLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                ).apply {
                                    gravity = Gravity.BOTTOM or Gravity.RIGHT
                                    setMargins(10, 10, 20, 20)
                                }
                            )
                        }
                    }
                }
            } else {
                // Received messages and rich content are parsed into beans, and each bean becomes
                // one child view in order.
                val newMessage = formattingData(message, isReply)
                newMessage.imgListBean?.forEach { bean ->
                    when (bean.imgType) {
                        0 -> {
                            ImageLoadView(context).let { imageLoadView ->
                                imageLoadView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                                val size = getImgWidthAndHeight(
                                    bean.imgWidth,
                                    bean.imgHeight,
                                    deviceWidth,
                                    deviceHeight,
                                    type
                                )
                                val frameLayoutParams = FrameLayout.LayoutParams(
                                    size[0].toInt(),
                                    size[1].toInt()
                                ).apply {
                                    gravity = Gravity.RIGHT
                                }
                                // Reply previews (type 1) use square corners and no margins. List
                                // cells get 10 px vertical margins and 2px rounded corners.
                                val corner = if (type == 1) 0f else {
                                    frameLayoutParams.setMargins(0, 10, 0, 10)
                                    2f
                                }
                                GlideUtils.imgLoad(imageLoadView, bean.thumbUrl, corner = corner, R.mipmap.star_ic_img_placeholder)
                                // When the message mixes images and video, source 1 makes the
                                // viewer match by path and message id only.
                                val isHaveVideo = 3 == message.contentType
                                imageLoadView.setOnClickListener {
                                    // A negative reply_seq on a quoted message means the original
                                    // was withdrawn, so a toast is shown instead of the preview.
                                    if (isReply && message.reply_seq < 0) {
                                        toast(context.getString(R.string.star_messageWithdrawnCcannotViewedOrLocated), context)
                                    } else {
                                        preViewImg(
                                            allMsg,
                                            currentImgPath = bean.imgPath,
                                            msgId = bean.msgId,
                                            source = if (isHaveVideo) 1 else 0,
                                            imgListBean = null
                                        )
                                    }
                                }
                                // Long press on inline images only reaches the listener, with code
                                // 1, inside reply previews. In a normal cell it is consumed
                                // silently.
                                imageLoadView.setOnLongClickListener {
                                    if (isReply) {
                                        msgOnLongListener?.back(
                                            1,
                                            layoutContent,
                                            message
                                        )
                                    }
                                    return@setOnLongClickListener true
                                }
                                layoutContent.addView(imageLoadView, frameLayoutParams)
                            }
                        }
                        1 -> {
                            // Same stacked layout as a sent video, but the thumbnail and duration
                            // come from the parsed bean.
                            FrameLayout(context).let {
                                layoutContent.addView(it, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                ImageView(context).let { imageLoadView ->
                                    imageLoadView.scaleType = ImageView.ScaleType.CENTER_CROP
                                    imageLoadView.setOnClickListener {
                                        if (isReply && message.reply_seq < 0) {
                                            toast(context.getString(R.string.star_messageWithdrawnCcannotViewedOrLocated), context)
                                        } else {
                                            preViewImg(
                                                allMsg,
                                                currentImgPath = bean.imgPath,
                                                msgId = bean.msgId,
                                                source = 0,
                                                imgListBean = null
                                            )
                                        }

                                    }

                                    imageLoadView.setOnLongClickListener {
                                        if (isReply) {
                                            msgOnLongListener?.back(
                                                1,
                                                layoutContent,
                                                message
                                            )
                                        }
                                        return@setOnLongClickListener true
                                    }
                                    val size = getImgWidthAndHeight(
                                        bean.imgWidth,
                                        bean.imgHeight,
                                        deviceWidth,
                                        deviceHeight,
                                        type
                                    )
                                    val frameLayoutParams = FrameLayout.LayoutParams(
                                        size[0].toInt(),
                                        size[1].toInt()
                                    ).apply {
                                        gravity = Gravity.RIGHT
                                    }
                                    val corner = if (type == 1) 0f else {
                                        frameLayoutParams.setMargins(0, 10, 0, 10)
                                        2f
                                    }
                                    it.addView(imageLoadView, frameLayoutParams)
                                    GlideUtils.load(
                                        context,
                                        imgView = imageLoadView,
                                        url = bean.imgPath,
                                        corner = corner,
                                        placeholder = R.mipmap.star_ic_img_placeholder
                                    )
                                }

                                ImageView(context).let { videoView ->
                                    videoView.setImageResource(R.mipmap.star_video_play)
                                    it.addView(
                                        videoView, FrameLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                        ).apply {
                                            gravity = Gravity.CENTER
                                        }
                                    )
                                }

                                AppCompatTextView(context).let { videoTime ->
                                    videoTime.text = Util.second2Time((bean.duration ?: "0").toDouble())
                                    videoTime.textSize = 12f
                                    videoTime.setTextColor(ContextCompat.getColor(context, R.color.star_DBDBDB))
                                    it.addView(
                                        videoTime, FrameLayout.LayoutParams(
                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                        ).apply {
                                            gravity = Gravity.BOTTOM or Gravity.RIGHT
                                            setMargins(10, 10, 20, 20)
                                        }
                                    )
                                }
                            }
                        }
                        // Text and link beans both become text views limited to contentMaxWidth,
                        // with black 16sp text in the locale's direction.
                        2, 3 -> {
                            AppCompatTextView(context).apply {
                                maxWidth = contentMaxWidth
                            }.let {
                                val layoutParams = FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                                it.setTextColor(ContextCompat.getColor(context, R.color.black))
                                it.textDirection = View.TEXT_DIRECTION_LOCALE
                                it.textSize = 16f
                                // A reply preview shown at type 1 stretches to full width with
                                // larger, centered text.
                                if (isReply && type == 1) {
                                    layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
                                    it.textSize = 18f
                                    it.gravity = Gravity.CENTER_HORIZONTAL
                                }
                                // Spanned text from the rich path keeps its spans and gains
                                // clickable links. HTML strings from the tag path are converted
                                // here instead.
                                if (bean.txtContentCharSequence != null) {
                                    WCommonUtil.addHyperlinkClick(it, bean.txtContentCharSequence)
                                } else WCommonUtil.htmlToString(it, bean.txtContent, true)
                                it.layoutParams = layoutParams

                                layoutContent.addView(it)
                                // The listener gets the text view and its plain text, so copy
                                // actions receive only the visible characters.
                                it.setOnLongClickListener { _ ->
                                    msgOnLongListener?.back(
                                        0,
                                        it,
                                        message,
                                        it.text.toString()
                                    )
                                    return@setOnLongClickListener true
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun setMsgOnLongCallback(msgOnLongListener: MsgOnLongCallback) {
        this.msgOnLongListener = msgOnLongListener
    }

    /**
     * 获取消息的序列号
     * 取最后一条消息的序列号(为0时取预设序列号)+1，无消息时为1
     */
    fun getPresetSeq(allMsg: List<Message>?, currentSeq: Long? = null): Long {
        //当给定一个指定数值的,直接返回当前值
        if (currentSeq != null && currentSeq > 0) return currentSeq
        // An explicit positive currentSeq is returned as is. Otherwise the last message's seq plus
        // one is used, or its presetSeq plus one while seq is 0. Example: last seq 0 with
        // presetSeq 41 gives 42, and an empty list gives 1.
        return if (!allMsg.isNullOrEmpty()) {
            val lastTimeMessage = allMsg[allMsg.size - 1]
            (if (lastTimeMessage.seq != 0L) lastTimeMessage.seq else lastTimeMessage.presetSeq) + 1
        } else 1L
    }

    /**
     * 重发信息
     */
    fun resendMsg(holder: BaseViewHolder, msg: Message?, source: Int = 1) {
        // A null message does nothing. The stored record is looked up by chat and message id, and
        // chatControlResendResult performs the resend with it.
        if (msg != null) {
            viewModel?.queryMessageRecordsFromMsgId(msg.chatId, msg.message_id) {
                chatControlResendResult(msg, this, msg, source, holder, it)
            }
        }
    }

    /**
     * 添加时间提示
     */
    fun addPromptTimeView(
        holder: BaseViewHolder,
        allMsg: List<Message>,
        pos: Int
    ) {
        // The label is hidden first, so a reused holder never keeps a stale time.
        holder.setGone(R.id.tv_promptTime, true)
        val item = allMsg[pos]
        //添加时间提示
        var msgTips = item.tipsTimeToFormat
        val status = item.msg_status
        // A time label is computed once per message, and only for settled messages that are not
        // first. A gap of 300 s or more, e.g. 1000 to 1300, gives a formatted local time, and a
        // shorter gap stores "-".
        if (msgTips.isNullOrEmpty() && pos > 0 && status != Constants.SEND_MESSAGE_LOADING && status != Constants.SEND_MESSAGE_FAILED && status != Constants.SEND_MESSAGE_TO_BE_SENT) {
            //获取上一条
            val lastItem = allMsg[pos - 1]
            //没时间提示 并且间隔时间大于5分钟 显示时间提示

            msgTips = if ((item.sendTime - lastItem.sendTime) >= (60 * 5)) {
                //传递utc时间转为本机时间
                WCommonUtil.convertUtcToLocal(item.sendTime * 1000, "MM-dd HH:mm:ss")
            } else
                "-"
            item.tipsTimeToFormat = msgTips
        }

        // "-" is cached so the gap is not computed again, and it means no label is shown.
        if (!msgTips.isNullOrEmpty() && msgTips != "-") {
            holder.setText(R.id.tv_promptTime, msgTips)
            holder.setVisible(R.id.tv_promptTime, true)
        }
    }


    /**
     * 撤回信息
     */
    fun msgWithdraw(item: Message) {
        // currentUtcTime is read in milliseconds and sendTime in seconds. A message sent at 1000 s
        // with the clock at 1181 s is 181 s old, past the 180 s limit, so only a toast appears.
        val currentUtcTime= MConstant.currentUtcTime/1000
        val differenceUtcTime=currentUtcTime - item.sendTime
        if (differenceUtcTime > 180L) {
            toast(
                context.getString(R.string.star_beenMoreThreeMinutes), context
            )
            return
        }
        //配置默认参数
        val message = Message().apply {
            // The withdraw command gets a newly hashed id and reuses the original's seq, which
            // links the command to the message it removes.
            message_id = Util.hashKeyForDisk(item.receive + UUID.randomUUID())
            chatId = item.chatId
            msg_type = 16
            createTime = currentUtcTime
            sendTime = currentUtcTime
            sender = item.sender
            seq = item.seq
            presetSeq = item.seq
            item_type = 0
        }
        // The original is recorded under the command's id before sending, so the socket's response
        // can be matched to the message to remove.
        SocketUtil.getInstance(context).withdrawMsgMap[message.message_id] = item
        val getMsgWithdraw = MsgInfoBean().getMsgWithdraw(message)
        SocketUtil.getInstance(context).sendMessage(message, 0, getMsgWithdraw)
    }

    /**
     * 发送已读回执消息
     */
    @Synchronized
    fun sendReadReceiveMsg(items: List<Message>) {
        // Synchronized so two threads marking messages read cannot both send receipts for the same
        // sequences.
        if (items.isEmpty()) return
        val sessionId = MConstant.cusResultBean?.session_id
        val readMsgMap = SocketUtil.getInstance(context).readMsgMap.values

        val relationSeqs = mutableListOf<Long>()
        val newItems = mutableListOf<Message>()
        items.forEach {
            if (readMsgMap.isNotEmpty()) {
                // A sequence already listed in any pending receipt in readMsgMap is skipped. With
                // no pending receipts every item is included.
                if (readMsgMap.none { bean -> bean.relationSeqs?.contains(it.seq) == true }) {
                    relationSeqs.add(it.seq)
                    newItems.add(it)
                }
            } else {
                relationSeqs.add(it.seq)
                newItems.add(it)
            }
        }
        wLog("发送已读消息 relationSeqs:$relationSeqs")
        if (newItems.size == 0) return
        // The pending entry is stored under the new receipt id before sending, so later calls skip
        // these sequences.
        val msgId = Util.hashKeyForDisk(sessionId + UUID.randomUUID())
        SocketUtil.getInstance(context).readMsgMap[msgId] = UnreadReceiveMsgBean(
            relationSeqs,
            newItems,
        )
        val firstItem = newItems[0]
        // The receipt time comes from the device clock here, while withdraw checks use
        // MConstant.currentUtcTime.
        val currentUtcTime = System.currentTimeMillis() / 1000
        val message = Message().apply {
            message_id = msgId
            chatId = firstItem.chatId
            msg_type = 17
            createTime = currentUtcTime
            sender = sessionId
            item_type = 0
        }
        val getReadReceiveMsg = MsgInfoBean().getReadReceiveMsg(message, firstItem.sender, relationSeqs)
        SocketUtil.getInstance(context).sendMessage(message, 0, getReadReceiveMsg)
    }

    /**
     * web网页 图片重定义宽度
     */
    private fun webImgReset(webView: WebView?) {
        // Injected after the page loads: every img is forced to contentMaxWidth pixels wide with
        // automatic height, so images fit inside the bubble.
        webView?.loadUrl("javascript:(function(){var objs = document.getElementsByTagName('img'); for(var i=0;i<objs.length;i++) {var img = objs[i];  img.style.width = '$contentMaxWidth" + "px'; img.style.height = 'auto'; }})()")
    }

    /**
     * web网页 图片点击加载
     */
    private fun webClickImg(webView: WebView?) {
        // Each image's click calls the window.android bridge, registered in bindWebViewData, with
        // its src and messageId attribute.
        webView?.loadUrl(
            "javascript:(function(){" +
                    "var objs = document.getElementsByTagName(\"img\"); " +
                    "for(var i=0;i<objs.length;i++)  " +
                    "{" +
                    "    objs[i].onclick=function()  " +
                    "    {  " +
                    "       window.android.viewLargerPicture(this.src,this.getAttribute(\"messageId\"));  " +
                    "    }  " +
                    "}" +
                    "})()"
        )
    }

    /**
     * 评价消息绑定
     * isComment 是否已经评价
     */
    fun bindCommentData(holder: BaseViewHolder, item: Message, dataList: List<Message>) {
        // Tapping anywhere on the cell hides the keyboard. The layout params are changed below and
        // assigned back at the end of the method so the new height takes effect.
        val layoutParams = holder.itemView.layoutParams
        holder.itemView.setOnClickListener { //空白点收起键盘
            Util.hideKeyboard(it)
        }
        when (item.msg_type) {
            13 -> {
                // msg_type 13 rows are collapsed to zero height here, so they take no space in
                // this list.
                layoutParams.height = 0
            }
            18 -> {
                //游戏评论
                val gameComment = WCommonUtil.toJSONObject(item.content)
                bindCommentUI(
                    holder,
                    gameComment?.optInt("star"),
                    null,
                    item.msg_type,
                    null
                )
            }
            else -> {
                // isComment returns a submitted comment linked to this invitation, or null when
                // the form is still open.
                val isComment = isComment(holder.adapterPosition, item.msgContentBean.order_id, dataList)
                holder.setVisible(R.id.layout_gameStar, true)
                wLog("是否已经评价>>${holder.adapterPosition}：$isComment")

                //未评价 提交界面
                if (isComment == null) {
                    val editText = holder.getView<EditText>(R.id.edit_comment)
                    val ratingBar = holder.getView<AndRatingBar>(R.id.ratingBar)
                    val ratingBarGame = holder.getView<AndRatingBar>(R.id.ratingBar_game)
                    val btnSubmitComment = holder.getView<Button>(R.id.btn_submitComment)
                    // A saved draft restores the text, both ratings and, through
                    // commentViewToWindow, the tag selection. Without a draft everything starts
                    // empty with zero stars.
                    val commentBean = commentMap[item.message_id] ?: MsgContentBean()
                    wLog("未评价${item.seq}>msgId:${item.message_id}>>>>commentBean:${gson.toJson(commentBean)}")
                    editText.setText(commentBean.commentContent ?: "")
                    holder.setText(
                        R.id.tv_commentTitle,
                        context.getString(R.string.str_pleaseCommentCustomerService)
                    )
                    holder.setGone(R.id.tv_commentTips, true)
                    holder.setVisible(R.id.btn_submitComment, true)
                    holder.setVisible(R.id.edit_comment, true)
                    ratingBar.setIsIndicator(false)
                    ratingBarGame.setIsIndicator(false)
                    ratingBar.rating = (commentBean.star ?: 0).toFloat()
                    ratingBarGame.rating = (commentBean.game_star ?: 0).toFloat()
                    // Submit is enabled only when both ratings are at least one star. The service
                    // rating's listener is attached in commentViewToWindow.
                    ratingBarGame.setOnRatingChangeListener { _, rating, _ ->
                        updateBtnSubmitStatus(
                            btnSubmitComment,
                            rating >= 1f && ratingBar.rating >= 1f
                        )
                    }
                    // A one-element array lets the click lambda and the submit callback share a
                    // flag, so a double tap sends only one request.
                    val isClick = booleanArrayOf(false)

                    btnSubmitComment.setOnClickListener {
                        if (!isClick[0]) {
                            isClick[0] = true
                            val content = editText.text.toString()
                            val star = ratingBar.rating.toInt()
                            val gameStar = ratingBarGame.rating.toInt()
                            // Only tags the user checked in the cached draft are sent. With no
                            // draft this is null.
                            val commentGlossaryBeans =
                                commentMap[item.message_id]?.commentGlossaryConfigList?.filter { it.isCheck }
                            val requestBean = CommentRequestBean(
                                item.msgContentBean.order_id,
                                content,
                                gameStar,
                                star,
                                comment_configs = commentGlossaryBeans
                            )
                            viewModel?.submitComment(requestBean) { code, result ->
                                chatControlSubmitResult(requestBean, this, holder, star, gameStar, item, isClick, code, result)
                            }
                        }
                    }

                    /**
                     * 加载历史的评价数据
                     */
                    if (holder.adapterPosition != dataList.size - 1)
                        // Past comment data is fetched only when this invitation is not the newest
                        // row. A non-null result replaces the open form with the read-only view.
                        viewModel?.getCommentInfo(CommentRequestBean(item.msgContentBean.order_id)) {
                            if (it != null)
                                bindCommentUI(
                                    holder,
                                    it.star,
                                    it.game_star,
                                    msgType = item.msg_type,
                                    if (it.comment_list != null) {
                                        val listGlossary = arrayListOf<CommentGlossaryBean>()
                                        it.comment_list?.forEach {
                                            listGlossary.add(CommentGlossaryBean(it))
                                        }
                                        listGlossary
                                    } else null
                                )
                        }
                } else {
                    wLog("评价结果：${isComment.comment_list}")
                    // Submitted tag strings are wrapped as CommentGlossaryBean for the read-only
                    // tag grid.
                    val listGlossary = if (isComment.comment_list != null) {
                        val list = arrayListOf<CommentGlossaryBean>()
                        isComment.comment_list?.forEach {
                            list.add(CommentGlossaryBean(it))
                        }
                        list
                    } else null
                    bindCommentUI(
                        holder,
                        isComment.star,
                        isComment.game_star,
                        msgType = item.msg_type,
                        glossaryDataBean = listGlossary
                    )
                }
                // Every comment row except type 13 gets its natural height back, undoing any
                // earlier collapse when the holder is reused.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        holder.itemView.layoutParams = layoutParams
    }

    /**
     * 评价框 插入分析
     */
    fun commentViewToWindow(holder: BaseViewHolder, item: Message) {
        // A visible edit box means the form is still open. Read-only cards are left alone.
        val isSatisfaction = holder.getView<EditText>(R.id.edit_comment).visibility == View.VISIBLE
        if (isSatisfaction) {
            val ratingBar = holder.getView<AndRatingBar>(R.id.ratingBar)
            val ratingBarGame = holder.getView<AndRatingBar>(R.id.ratingBar_game)
            val btnSubmitComment = holder.getView<Button>(R.id.btn_submitComment)
            val commentBean = commentMap[item.message_id] ?: MsgContentBean()
            //加载星评标签
            val msgContentBean = WCommonUtil.toJSONObject(item.content)
            // The content's comment_list is an object keyed by star count, such as "4", and each
            // value is a JSON config of tags for that rating.
            val commentGlossary =
                if (msgContentBean != null) WCommonUtil.toJSONObject(
                    msgContentBean.optString(
                        "comment_list"
                    )
                ) else null

            val recyclerviewGlossary = holder.getView<RecyclerView>(R.id.rv_commentGlossary)
            recyclerviewGlossary.visibility = View.VISIBLE
            val gridLayoutManager = MyLayoutManager(MConstant.LANGUAGE_CODE)
            gridLayoutManager.isAutoMeasureEnabled = true
            recyclerviewGlossary.layoutManager = gridLayoutManager
            var gameCommentAdapter: CommentGlossaryAdapter? = CommentGlossaryAdapter()
            recyclerviewGlossary.adapter = gameCommentAdapter
            // Tags from the draft are shown only when the service rating is already at least one
            // star.
            gameCommentAdapter?.setNewInstance(if (ratingBar.rating >= 1f) commentBean.commentGlossaryConfigList else null)
            updateBtnSubmitStatus(btnSubmitComment, ratingBar.rating >= 1f && ratingBarGame.rating >= 1f)

            // Each rating change builds a new adapter with the tags for the chosen star count. An
            // empty or missing entry clears the tags.
            ratingBar.setOnRatingChangeListener { _, rating, _ ->
                val listData = commentGlossary?.optString((rating.toInt()).toString())
                gameCommentAdapter = CommentGlossaryAdapter(null, chatControlGlossaryBackListener(this, item, commentBean))
                recyclerviewGlossary.adapter = gameCommentAdapter
                wLog("评价-游戏评分发生改变${item.seq}>>>>rating:$rating")
                if (!TextUtils.isEmpty(listData)) {
                    val gameComment = gson.fromJson(listData, CommentGlossaryConfigBean::class.java)
                    commentBean.commentGlossaryConfigList = gameComment.comment_config
                    // The shared map is updated only when a draft entry already exists. The local
                    // commentBean always gets the list.
                    commentMap[item.message_id]?.commentGlossaryConfigList =
                        commentBean.commentGlossaryConfigList
                    gameCommentAdapter?.setNewInstance(gameComment.comment_config)
                } else {
                    gameCommentAdapter?.setNewInstance(null)
                    commentMap[item.message_id]?.commentGlossaryConfigList = null
                }
                updateBtnSubmitStatus(
                    btnSubmitComment,
                    rating >= 1f && ratingBarGame.rating >= 1f
                )
            }
        }
    }

    /**
     * 评价框移出评价框后
     * 记录当前填写状态，再次添加时，保存原填写数据
     */
    fun commentViewDetachedFromWindow(holder: BaseViewHolder, item: Message) {
        // When a cell leaves the window, an open form saves its text and ratings into commentMap.
        // A read-only card removes any entry.
        val editText = holder.getView<EditText>(R.id.edit_comment)
        val msgId = item.message_id
        if (editText.visibility == View.VISIBLE) {
            val editContent = editText.text.toString()
            val ratingBar = holder.getView<AndRatingBar>(R.id.ratingBar)
            val ratingBarGame = holder.getView<AndRatingBar>(R.id.ratingBar_game)
            // Removed so the detached view no longer writes to this message's draft.
            ratingBar.setOnRatingChangeListener(null)
            val bean = commentMap[msgId] ?: MsgContentBean()
            bean.commentContent = editContent
            bean.star = ratingBar.rating.toInt()
            bean.game_star = ratingBarGame.rating.toInt()
            commentMap[msgId] = bean
            wLog("更新评价内容seq:${item.seq}>>messageId：${item.message_id}>>>MsgContentBean:${gson.toJson(commentMap[msgId])}")
        } else {
            commentMap.remove(msgId)
        }
    }

    /**
     * Colours and background follow the enabled state, so a disabled button looks grey.
     */
    private fun updateBtnSubmitStatus(btn: Button, btnStatus: Boolean) {
        btn.isEnabled = btnStatus
        if (btnStatus) {
            btn.setTextColor(ContextCompat.getColor(btn.context, R.color.white))
            btn.setBackgroundResource(R.drawable.star_shape_096dd9_14dp)
        } else {
            btn.setTextColor(ContextCompat.getColor(btn.context, R.color.star_97))
            btn.setBackgroundResource(R.drawable.star_shape_d9_14dp)
        }
    }

    /**
     * 绑定评论UI
     */
    internal fun bindCommentUI(
        holder: BaseViewHolder,
        serverStar: Int?,
        gameStar: Int?,
        msgType: Int?,
        glossaryDataBean: MutableList<CommentGlossaryBean>? = null
    ) {
        // Turns the cell into a read-only result: the form is hidden, the ratings are locked, the
        // service stars default to 5 and the game stars to 0.
        val ratingBar = holder.getView<AndRatingBar>(R.id.ratingBar)
        holder.setText(R.id.tv_commentTitle, context.getString(R.string.str_thankYouForYourFeedback))
        holder.setVisible(R.id.tv_commentTips, true)
        holder.setGone(R.id.btn_submitComment, true)
        holder.setGone(R.id.edit_comment, true)
        holder.setText(R.id.edit_comment, "")
        ratingBar.rating = (serverStar ?: 5).toFloat()
        ratingBar.setIsIndicator(true)
        val recyclerviewGlossary = holder.getView<RecyclerView>(R.id.rv_commentGlossary)
        recyclerviewGlossary.visibility = View.GONE
        // Type 18 hides the game rating row. Other types show it and a tag grid when tags are
        // given.
        if (18 != msgType) {
            holder.setVisible(R.id.layout_gameStar, true)
            val ratingBarGame = holder.getView<AndRatingBar>(R.id.ratingBar_game)
            ratingBarGame.rating = (gameStar ?: 0).toFloat()
            ratingBarGame.setIsIndicator(true)
            if (glossaryDataBean != null) {
                recyclerviewGlossary.visibility = View.VISIBLE
                val gridLayoutManager = MyLayoutManager(MConstant.LANGUAGE_CODE)
                gridLayoutManager.isAutoMeasureEnabled = true
                recyclerviewGlossary.layoutManager = gridLayoutManager
                val gameCommentAdapter = CommentGlossaryAdapter(1, null)
                recyclerviewGlossary.adapter = gameCommentAdapter
                gameCommentAdapter.setNewInstance(glossaryDataBean)
            }
        } else holder.setGone(R.id.layout_gameStar, true)
    }

    /**
     * 服务评价消息，后续存在同一order_id的已提交评价时返回该评价，否则检查下一条消息
     */
    private fun isComment(cPosition: Int, orderId: Int?, data: List<Message>): MsgContentBean? {
        //最后一条数据所在的位置
        val lastPosition = data.size - 1
        // Looks at every later message for a submitted player_comment of msg_type 13 with the same
        // order_id. If there is none, it checks only the next message for a player_comment without
        // an order_id, since both branches return on the first loop pass.
        wLog("当前邀评 最后一条数据所在的位置 lastPosition：${lastPosition}")
        // The newest row never counts as commented, so an invitation at the end of the list always
        // shows the form.
        if (cPosition == lastPosition) return null
        //当存在提交的邀评，则整个界面都不加载未完成邀评,
        val isComment =
            data.subList(cPosition + 1, lastPosition + 1).firstOrNull { it.msg_type == 13 && "player_comment" == it.msgContentBean?.msg_type && orderId == it.msgContentBean.order_id }?.msgContentBean
        //存在已经提交了的评论跟随已提交的信息走
        if (isComment != null) return isComment

        //未提交,下一条数据为未关联order_id的评价时返回该评价
        for (i in 1..3) {
            if (cPosition + i <= lastPosition) {
                val item = data[cPosition + i]
                if (item.msg_type == 13 &&
                    "player_comment" == item.msgContentBean?.msg_type &&
                    null == item.msgContentBean.order_id
                ) {
                    return item.msgContentBean
                }
                return null
            } else return null
        }

        return null
    }

    private fun cCommentIsEnd(cPosition: Int, data: List<Message>): Boolean {
        val lastPosition = data.size - 1
        if (cPosition == lastPosition) return false
        val sessionId = MConstant.cusResultBean?.session_id
        for (i in 1..3) {
            if (cPosition + i <= lastPosition) {
                //下一条或者相邻的同组数据
                val item = data[cPosition + i]
                item.apply {
                    if (sessionId == sender && itemType != 2) {
                        return true
                    } else if (i == 3) return false
                }
            } else return false
        }
        return false
    }

    /**
     * 加载机器人主动发言咨询
     */
    fun bindRobotSpeech(holder: BaseViewHolder, item: Message) {
        // The robot header is drawn first. A null speechBean leaves only the header and nothing
        // else.
        holder.setText(R.id.tv_nickName, robotNickName ?: context.getString(R.string.star_customerServiceRobot))
        GlideUtils.load(
            context.applicationContext,
            holder.getView(R.id.img_caver),
            robotAvatar,
            corner = 4f,
            placeholder = R.mipmap.star_robot_header
        )

        item.speechBean?.run {
            holder.setText(R.id.tv_speech_title, this.text)
            val rvRobot = holder.getView<RecyclerView>(R.id.rv_robot)
            var speechItem: MutableList<SpeechItem>? = null

            // ai_guess lists item_list directly and has no refresh. Other types use
            // RobotSpeechAdapter with a list chosen by type.
            if (this.type == "ai_guess") {
                holder.setGone(R.id.img_speech_refresh, true)
                val adapterRobot = AiGuessAdapter()
                rvRobot.adapter = adapterRobot
                adapterRobot.setNewInstance(this.item_list)
            } else {
                val adapterRobot = RobotSpeechAdapter()
                rvRobot.adapter = adapterRobot
                when (this.type) {
                    "guess" -> {
                        // "guess" shows the group at guessYouIndex, or the first group when that
                        // is null. A refresh button appears only when there is more than one
                        // group.
                        speechItem = this.item_list?.get(this.guessYouIndex ?: 0)?.guess_you_want_item
                        if (this.item_list != null && this.item_list?.size!! > 1) {
                            holder.setVisible(R.id.img_speech_refresh, true)
                            holder.getView<ImageView>(R.id.img_speech_refresh).setOnClickListener {
                                // randomIndex picks the next group to show, and the whole
                                // speechBean is written back to the database under the message id.
                                val index = this.randomIndex()
                                speechItem = this.item_list?.get(index)?.guess_you_want_item
                                adapterRobot.setNewInstance(speechItem)
                                IMDataBase.getInstance(context).updateMsgContent(item.message_id, gson.toJson(item.speechBean))
                            }
                        } else {
                            holder.setGone(R.id.img_speech_refresh, true)
                        }
                    }
                    "node" -> {
                        holder.setGone(R.id.img_speech_refresh, true)
                        // "node" reads its items from speechNodeBean, not from speechBean.
                        speechItem = item.speechNodeBean.item_list
                    }
                }

                adapterRobot.setNewInstance(speechItem)
                // A tapped suggestion is changed in place to type "player_node" with its name as
                // text and posted to liveDataSpeech. postValue allows this from any thread.
                adapterRobot.setOnItemClickListener { _, _, position ->
                    speechItem?.get(position)?.apply {
                        type = "player_node"
                        text = name
                        //跳转节点
                        viewModel?.liveDataSpeech?.postValue(this)
                    }
                }
            }
        }
    }

    /**
     * 虚拟客服常见问题 点赞与踩
     */
    fun bindRobotSpeechNodeLike(holder: BaseViewHolder, item: Message) {
        // Draws a robot answer with like and step-on buttons. The state is cached on
        // item.speechItem and in the database.
        holder.setText(R.id.tv_nickName, robotNickName ?: context.getString(R.string.star_customerServiceRobot))
        GlideUtils.load(
            context.applicationContext,
            holder.getView(R.id.img_caver),
            robotAvatar,
            corner = 4f,
            placeholder = R.mipmap.star_robot_header
        )
        val imgLike = holder.getView<ImageView>(R.id.img_like)
        val imgStepOn = holder.getView<ImageView>(R.id.img_stepOn)

        val viewDivider = holder.getView<View>(R.id.view_divider)
        val tvContent = holder.getView<TextView>(R.id.tv_content)
        val msgId = item.message_id
        val chatId = item.chatId
        item.speechItem?.let {
            // 使用正则表达式来去除末尾的换行符
            val pattern = "(\\n)+$"
            // The regex removes one or more trailing newlines, so "Yes\n\n" becomes "Yes" before
            // HTML conversion.
            val text = it.text?.replace(pattern.toRegex(), "")
            WCommonUtil.htmlToString(tvContent, text, true)
            // A width of 0 means the divider has not been laid out. The width is checked again
            // after 100 ms, and the text fills the parent if it is still 0.
            if (viewDivider.width == 0) {
                Looper.myLooper()?.let { looper ->
                    Handler(looper)
                        .postDelayed(
                            {
                                if (viewDivider.width > 0) {
                                    tvContent.maxWidth = viewDivider.width - dp20
                                    tvContent.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                                }
                                else
                                    tvContent.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                            },
                            100
                        )
                }
            } else {
                tvContent.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                tvContent.maxWidth = viewDivider.width - dp20
            }

            //根据状态显示,点赞 还是踩
            if (it.likeType == null) {
                // A missing likeType is fetched once from the server. A known value is bound
                // straight away with no request.
                viewModel?.msgLikeInfo(msgId) {
                    bindLikeAndStepOn(it, item, imgLike, imgStepOn)
                }
            } else
                bindLikeAndStepOn(it.likeType, item, imgLike, imgStepOn)

            //点赞
            imgLike.setOnClickListener { _ ->
                viewModel?.msgLikeOrStepOn(
                    chatId,
                    msgId,
                    flowId = it.flow_id,
                    nodeId = it.node_id,
                    likeType = 1
                ) {
                    bindLikeAndStepOn(it, item, imgLike, imgStepOn)
                }
            }

            //踩
            imgStepOn.setOnClickListener { _ ->
                viewModel?.msgLikeOrStepOn(
                    chatId,
                    msgId,
                    flowId = it.flow_id,
                    nodeId = it.node_id,
                    likeType = 2
                ) {
                    bindLikeAndStepOn(it, item, imgLike, imgStepOn)
                }
            }
        }
    }

    /**
     * 绑定点赞和踩状态
     * likeType 1,点赞，2，踩，未点赞或踩为null
     */
    internal fun bindLikeAndStepOn(likeType: Int?, item: Message, imgLike: ImageView, imgStepOn: ImageView) {
        // Persists the choice only when it differs from the cached one, so a repeat bind does not
        // write to the database.
        if (likeType != item.speechItem.likeType) {
            item.speechItem.likeType = likeType
            IMDataBase.getInstance(context).updateMsgContent(item.message_id, gson.toJson(item.speechItem))
        }
        // After a like (1) or step-on (2), both buttons are disabled and only the chosen icon is
        // highlighted. Null or any other value enables both.
        when (likeType) {
            1 -> {
                imgLike.setImageResource(R.mipmap.star_ic_like_1)
                imgLike.isEnabled = false
                imgStepOn.setImageResource(R.mipmap.star_ic_stepon_0)
                imgStepOn.isEnabled = false
            }
            2 -> {
                imgLike.setImageResource(R.mipmap.star_ic_like_0)
                imgLike.isEnabled = false
                imgStepOn.setImageResource(R.mipmap.star_ic_stepon_1)
                imgStepOn.isEnabled = false
            }
            else -> {
                imgLike.setImageResource(R.mipmap.star_ic_like_0)
                imgLike.isEnabled = true
                imgStepOn.setImageResource(R.mipmap.star_ic_stepon_0)
                imgStepOn.isEnabled = true
            }
        }
    }

    /**
     * 当前消息是否允许撤回
     */
    fun isPermitWithdraw(msg: Message, sessionEndSeq: Long?): Boolean {
        // Only the current session's own messages qualify, and game comments (type 18) never do.
        return if (msg.sender == MConstant.cusResultBean?.session_id) {
            when {
                msg.msg_type == 18 -> false
                //不需要创建新会话,并且会话未在当前消息之前结束
                !StarChatUtil.getInstance().isNeed_build_new_custom && (sessionEndSeq == null || sessionEndSeq <= msg.seq) -> {
                    //发送消息三分钟信息撤回过期限制
                    val status = msg.msg_status
                    // Allowed only when no new session is needed and the session did not end
                    // before this message. The message must also be neither failed nor loading,
                    // and sent at most 180 s ago by the MConstant clock.
                    val differenceUtcTime= MConstant.currentUtcTime/1000 - msg.sendTime
                    Constants.SEND_MESSAGE_FAILED != status && Constants.SEND_MESSAGE_LOADING != status && differenceUtcTime<= 180L
                }
                else -> false
            }
        } else {
            false
        }
    }

}
