/*
 * Shows one announcement with its comment threads and lets the user post a comment or a reply.
 * MsgDetailsScreen asks MsgViewModel to load the announcement from json and collects it. Once it
 * arrives, the screen hands it to loadComments to fill the top-level list. ReplyList draws the
 * announcement body and each top-level comment, and loads a comment's children on demand the same
 * way, passing the parent id. Every tap that starts a comment first records its target through
 * updateReply, then calls back to the screen, which opens the comment dialog when MkvUtils holds a
 * user and the login dialog otherwise.
 */
package com.quaranex.max.ui.msg

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import coil3.compose.AsyncImage
import com.quaranex.max.R
import com.quaranex.max.cache.ImageCache
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.di.NetworkModule
import com.quaranex.max.entity.response.AnnouncementBean
import com.quaranex.max.entity.response.CommentsBean
import com.quaranex.max.ext.toDateString
import com.quaranex.max.ext.toast
import com.quaranex.max.ui.dialog.CommentsDialog
import com.quaranex.max.ui.dialog.LoginDialog
import com.quaranex.max.ui.mine.UserViewModel
import com.quaranex.max.util.MkvUtils

private const val TAG = "MsgDetailsScreen"

/**
 * json goes unchanged to getAnnouncementsDetails. Both view models default to Hilt instances from
 * the nearest ViewModelStoreOwner, which under navigation is the back stack entry.
 */
@Composable
fun MsgDetailsScreen(json: String, navController: NavHostController, msgViewModel: MsgViewModel = hiltViewModel(),userViewModel: UserViewModel = hiltViewModel()) {
    Scaffold(modifier = Modifier, topBar = {}) { innerPadding ->
        val modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(top = innerPadding.calculateTopPadding())
        // With initial = null the screen first renders with a blank title and empty content, and
        // fills in when the view model emits.
        val announcementState = msgViewModel.announcement.collectAsState(initial = null)
        val replyState = msgViewModel.replyState.collectAsState()
        val userState=userViewModel.userInfo.collectAsState()
        // Top-level comments are held in composition state here, not in the view model, so they
        // are dropped when this screen leaves composition.
        val comments = remember { mutableStateOf<List<CommentsBean>>(listOf()) }
        var showComment by remember { mutableStateOf(false) }
        var showLogin by remember { mutableStateOf(false) }
        val context= LocalContext.current
        // The toast is shown once per Error; an error without a message gives an empty toast.
        if(userState.value is NetState.Error){
            val error = userState.value as NetState.Error
            LaunchedEffect(error) { toast(context, error.exception.message?:"") }
        }
        // The effect is keyed on the view model, not on the announcement, so comments load once
        // for the first non-null announcement; a later, different announcement does not restart
        // it.
        announcementState.value?.let {
            LaunchedEffect(msgViewModel) {
                loadComments(msgViewModel, it, comments)
            }
        }
        // Requests the announcement once per view model instance when the effect enters
        // composition; recompositions do not repeat the request.
        DisposableEffect(msgViewModel) {
            msgViewModel.getAnnouncementsDetails(json)
            onDispose {

            }
        }
        Column(modifier = modifier) {
            Header(announcementState.value?.title ?: "", navController)
            ReplyList(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                announcementState.value,
                comments.value,
                msgViewModel
            ) {
                Log.w(TAG, "MsgDetailsScreen: ReplyList")
                // Login is checked against MkvUtils.userInfo at tap time, not against the
                // collected userState.
                if (MkvUtils.userInfo==null){
                    toast(context,"请先登录!")
                    showLogin=true
                }else{
                    showComment = true
                }
            }
            if (showComment) {
                // replyUser comes from the ReplyState that updateReply stored just before this
                // callback ran; a tap on the title or bottom row stores the default ReplyState().
                CommentsDialog(replyState.value.replyUser, { showComment = false }) {
                    // The dialog closes right after handing the text to addComment, which is a
                    // plain call, so nothing here waits for its result.
                    msgViewModel.addComment(it)
                    showComment = false
                }
            }
            if (showLogin){
                // When isLogin is true only username and password are used; otherwise all four
                // fields go to register. The dialog closes before either request is made.
                LoginDialog(onClose = {showLogin=false}, onSubmit = {isLogin,username,password,nikeName,invitationCode->
                    showLogin=false
                    if (isLogin){
                        userViewModel.login(username,password)
                    }else{
                        userViewModel.register(username,password,nikeName,invitationCode)
                    }
                })
            }
        }
    }
}

/**
 * Lays out, in order, the announcement, the comment heading, one keyed entry per top-level
 * comment, and the bottom row.
 */
@Composable
private fun ReplyList(
    modifier: Modifier = Modifier,
    bean: AnnouncementBean?,
    list: List<CommentsBean>,
    model: MsgViewModel,
    function: () -> Unit
) {

    LazyColumn(modifier = modifier) {
        item {
            AnnouncementInfo(bean)
        }
        // A new comment from the title or bottom row answers nobody; a click on a comment answers
        // its writer under that comment's thread.
        val newComment = { model.updateReply(ReplyState()); function() }
        // The thread id is cid, or the comment's own id when cid is 0. For example, top-level
        // comment id 42 with cid 0 gives thread 42, and its child id 57 with cid 42 also gives 42.
        val reply = { c: CommentsBean ->
            model.updateReply(ReplyState(c.username, c.uid, if (c.cid == 0) c.id else c.cid))
            function()
        }
        item {
            CommentTitle(newComment)
        }
        // Entries are keyed by comment id. LazyColumn needs unique keys, so two comments with the
        // same id in list make it throw.
        items(list.size, key = {
            list[it].id
        }) {
            val comment = list[it]
            // This expanded flag belongs to one entry. Because entries are keyed, it stays with
            // the same comment id when list changes order.
            var show by remember { mutableStateOf(false) }
            ParentComment(comment) { reply(comment) }
            if (show) {
                // Children are remembered inside the if, so collapsing discards them, and
                // expanding again starts empty and reloads.
                val children = remember { mutableStateOf<List<CommentsBean>>(listOf()) }
                LaunchedEffect(comment.id) {
                    // The parent id, as a string, selects which children load; nothing loads while
                    // bean is null.
                    bean?.let { loadComments(model, it, children, comment.id.toString()) }
                }
                // A child reply also goes through reply, so its thread is the child's cid, not its
                // own id.
                children.value.forEach { child -> ChildComment(child) { reply(child) } }
                HideChildComment {
                    show = false
                }
            } else {
                // The count comes from childCount, not from loaded children, so the row shows even
                // when the count is 0.
                CommentNum(comment.childCount) {
                    show = true
                }
            }
        }
        item {
            BottomTitle(list.isNotEmpty(),newComment)
        }
    }
}

/**
 * Shows the avatar beside a clickable text column; only the text column starts a reply, not the
 * avatar.
 */
@Composable
private fun ChildComment(bean: CommentsBean, function: () -> Unit) {
    // Logs on every recomposition of a child comment.
    Log.w("TAG", "ChildComment: 重组 ${bean.context}")
    Row( modifier = Modifier
        .padding(top = 6.dp)) {
        UserInfo(bean.userPic)
        Column(
            modifier = Modifier
                .padding(start = 6.dp)
                .clickable {
                    function()
                }
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = bean.username,
                    fontSize = 12.sp,
                    color = Color(0xFF999999),
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
                // The arrow and target name appear only when replyUser is non-empty; otherwise
                // only the writer's name shows.
                if (bean.replyUser.isNotEmpty()){
                    Image(painter = painterResource(id = R.drawable.ic_round_arrow_right_24),
                        contentDescription = null)
                    Text(
                        text = bean.replyUser,
                        fontSize = 12.sp,
                        color = Color(0xFF999999),
                        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                    )
                }
            }
            Text(
                text = bean.context,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onBackground
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = toDateString(bean.createTime),
                    fontSize = 10.sp,
                    color = Color(0xFF999999)
                )
                Text(
                    text = "回复",
                    fontSize = 10.sp,
                    color = Color(0xFF757575),
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }
    }
}

/**
 * Collapse row. Tapping it clears the parent entry's expanded flag, which drops the loaded
 * children.
 */
@Composable
private fun HideChildComment(function: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .padding(top = 8.dp)
            .clickable {
                function()
            }
    ) {
        DividingLine()
        Text(
            text = "收起",
            fontSize = 10.sp,
            color = Color(0xFF999999)
        )
        // The right-pointing arrow turned 270 degrees clockwise points up.
        Image(painter = painterResource(id = R.drawable.ic_round_arrow_right_24),
            contentDescription = null,
            modifier = Modifier.rotate(270f))
    }
}

/**
 * Expand row: tapping it sets the expanded flag, which triggers the children load in ReplyList. A
 * count of 3 reads "展开3条评论".
 */
@Composable
private fun CommentNum(count: Int, function: () -> Unit) {
    Row(modifier = Modifier.clickable {
        function()
    }, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        DividingLine()
        Text(
            text = "展开${count}条评论",
            fontSize = 10.sp,
            color = Color(0xFF999999),

            )
        DividingLine()
    }
}

@Composable
private fun UserInfo(userPic: String) {
    val context= LocalContext.current
    // first() throws NoSuchElementException if NetworkModule.urls is empty. baseUrl is not a key
    // of the remember below, so a changed base URL is picked up only when userPic changes.
    val baseUrl= NetworkModule.urls.first()
    val userUrl=remember(userPic){
       // Keeps what follows the first "/", e.g. "upload/a.png" gives baseUrl + "a.png"; a path with
       // no "/" is appended whole.
       baseUrl+userPic.substringAfter("/")
    }
    // The result of ImageCache.transformedImage is the Coil model. The default avatar shows while
    // loading and on failure, clipped to a 28 dp circle.
    AsyncImage(
        model = ImageCache.transformedImage(context,userUrl),
        contentDescription = null,
        modifier = Modifier
            .clip(CircleShape)
            .size(28.dp),
        placeholder = painterResource(R.mipmap.ic_default_user),
        error = painterResource(R.mipmap.ic_default_user),
        contentScale = ContentScale.Crop
    )
}

/**
 * Unlike ChildComment it has no avatar, and the whole column is the reply target.
 */
@Composable
private fun ParentComment(bean: CommentsBean, function: () -> Unit) {
    Column(modifier = Modifier.clickable {
        function()
    }) {
        Text(
            text = bean.username,
            fontSize = 12.sp,
            color = Color(0xFF999999),
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
        Text(
            text = bean.context,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onBackground
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = toDateString(bean.createTime),
                fontSize = 10.sp,
                color = Color(0xFF999999)
            )
            Text(
                text = "回复",
                fontSize = 10.sp,
                color = Color(0xFF757575),
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}

/**
 * Last entry of the list. The caller passes list.isNotEmpty(), so an empty comment list shows the
 * prompt.
 */
@Composable
private fun BottomTitle(hasComments:Boolean,function: ()->Unit) {
    // True shows the end-of-list marker; false shows a tappable prompt that starts the same
    // comment or login flow.
    if (hasComments){
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DividingLine()
            Text(
                text = "已显示全部评论",
                fontSize = 11.sp,
                color = Color(0xFF999999),
            )
            DividingLine()
        }
    }else{
        Column(modifier = Modifier
            .fillMaxSize()
            .clickable {
                function()
            }, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painter = painterResource(id = R.drawable.ic_cement),
                contentDescription = null,
                modifier = Modifier
                    .size(50.dp))
            Text(
                text = "抢个沙发",
                fontSize = 11.sp,
                color = Color(0xFF999999)
            )
        }
    }

}

/**
 * A 10 dp band in the secondary colour separates the announcement from the comments. clickable
 * comes after the padding, so only the heading and its icon are tappable, not the margins.
 */
@Composable
private fun CommentTitle(function: () -> Unit) {
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(10.dp)
        .background(MaterialTheme.colorScheme.secondary))
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .padding(horizontal = 15.dp)
            .clickable {
                function()
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "评论", fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Image(
            painter = painterResource(id = R.drawable.ic_add_comment),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 6.dp)
                .size(16.dp)
        )
    }
}

/**
 * Content is parsed as HTML, with links drawn in blue. trimIndent first strips common indentation
 * and blank first and last lines. A null bean gives empty text and a time label with nothing after
 * its prefix.
 */
@Composable
private fun AnnouncementInfo(bean: AnnouncementBean?) {
    val text = AnnotatedString.fromHtml(
        htmlString = bean?.content?.trimIndent() ?: "",
        linkStyles = TextLinkStyles(style = SpanStyle(color = Color.Blue))
    )
    Column(modifier = Modifier
        .padding(horizontal = 15.dp)
        .padding(bottom = 10.dp)) {
        Text(
            text = text,
            fontSize = 13.sp
        )
        // The shown time is updatedAt, formatted by toDateString.
        Text(
            text = "发布时间：${bean?.let { toDateString(it.updatedAt) } ?: ""}",
            fontSize = 10.sp,
            color = Color(0xFF999999)
        )
    }

}

/**
 * A 30 by 0.5 dp translucent grey rule with 6 dp on each side, placed on one or both sides of
 * small centred labels.
 */
@Composable
private fun DividingLine() {
    Box(
        modifier = Modifier
            .padding(horizontal = 6.dp)
            .width(30.dp)
            .height(0.5.dp)
            .background(Color(0xB3999999))
    )
}

/**
 * The back icon pops the navigation back stack. The title is centred in the whole box, independent
 * of the icon, and stays blank until the announcement loads.
 */
@Composable
private fun Header(title: String, controller: NavHostController) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_arrow_left), contentDescription = "返回",
            modifier = Modifier
                .size(15.dp)
                .clickable {
                    controller.popBackStack()
                },
            tint = MaterialTheme.colorScheme.onBackground
        )
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
