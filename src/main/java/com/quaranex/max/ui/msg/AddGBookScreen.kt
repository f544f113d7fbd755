/*
 * Builds a feedback screen in Compose: a header with back and submit actions sits above a text
 * field capped at 200 characters. Typed text, the cached user and the dialog flags live in
 * remembered state. Submit checks for non-empty text, then for a user, and only then passes the
 * text to FeedbackViewModel.addGBook. With no user, a login dialog opens, and its result comes
 * back through UserViewModel.userInfo, which refreshes the cached user so a later submit can go
 * through. FeedbackViewModel.netState drives a loading dialog, an error toast and, on a Boolean
 * success, a pop back.
 */
package com.quaranex.max.ui.msg

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.quaranex.max.R
import com.quaranex.max.data.remote.NetState
import com.quaranex.max.entity.response.UserBean
import com.quaranex.max.ext.toast
import com.quaranex.max.ui.common.LoadingDialog
import com.quaranex.max.ui.dialog.LoginDialog
import com.quaranex.max.ui.mine.UserViewModel
import com.quaranex.max.util.MkvUtils
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun AddGBook(navController: NavHostController) {
  Scaffold { innerPadding ->
    val context = LocalContext.current

    // Scoped to this screen, so a finished submit does not close the next visit at once.
    val feedbackViewModel = hiltViewModel<FeedbackViewModel>()
    val userViewModel = hiltViewModel<UserViewModel>()

    val netState by feedbackViewModel.netState.collectAsStateWithLifecycle()

    // Seeded once from MkvUtils.userInfo and then replaced only by a UserBean from the collector
    // below. A failed login leaves it as it was.
    val userInfo = remember { mutableStateOf(MkvUtils.userInfo) }
    val inputText = remember { mutableStateOf("") }
    val showLoginDialog = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }

    // Keyed on the view model, so one collector runs per instance and is cancelled when the screen
    // leaves composition. collectLatest drops handling of an older state when a newer one arrives.
    LaunchedEffect(userViewModel) {
      launch {
        userViewModel.userInfo.collectLatest { state ->
          when (state) {
            is NetState.Loading -> isLoading.value = state.isShow

            is NetState.Error -> isLoading.value = false

            is NetState.Success<*> -> {
              // A Success whose data is not a UserBean only hides the loader and keeps the current
              // user.
              isLoading.value = false
              (state.data as? UserBean)?.let { userInfo.value = it }
            }
          }
        }
      }
    }

    // This is evaluated on every recomposition; the toast and the pop run once per state.
    when (val state = netState) {
      is NetState.Error -> LaunchedEffect(state) { toast(context, "提交失败，请重试！") }

      is NetState.Loading -> {
        // This loader follows the submit request and is separate from isLoading, which follows
        // login or register, so both can show at the same time.
        if (state.isShow) {
          LoadingDialog()
        }
      }

      is NetState.Success<*> -> {
        // Only a Boolean payload counts as a finished submit, and it pops the screen whether the
        // value is true or false. Any other Success payload leaves the screen open.
        if (state.data is Boolean) {
          LaunchedEffect(state) { navController.popBackStack() }
        }
      }
    }

    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(top = innerPadding.calculateTopPadding())
        .background(MaterialTheme.colorScheme.secondary)
    ) {
      Header(navController) {
        // The order of checks matters: with empty text and no user, the toast shows rather than
        // the login dialog.
        when {
          inputText.value.isEmpty() -> toast(context, "请输入反馈内容~")

          userInfo.value == null -> showLoginDialog.value = true

          else -> feedbackViewModel.addGBook(inputText.value)
        }
      }
      // InputWidget keeps its own copy of the text, and inputText matches it only because every
      // accepted edit is passed back through this callback.
      InputWidget {
        inputText.value = it
      }
    }
    if (isLoading.value) {
      LoadingDialog()
    }
    if (showLoginDialog.value) {
      // The first lambda only dismisses the dialog. The second closes it and then starts the
      // request.
      LoginDialog(
        {
          showLoginDialog.value = false
        }
      ) { isLogin, username, password, nikeName, invitationCode ->
        showLoginDialog.value = false
        // The outcome of either call is not handled here; it reaches userInfo and isLoading
        // through the collector above.
        if (isLogin) {
          userViewModel.login(username, password)
        } else {
          userViewModel.register(username, password, nikeName, invitationCode)
        }
      }
    }
  }
}

@Composable
private fun InputWidget(onTextChange: (String) -> Unit) {
  val text = remember {
    mutableStateOf("")
  }
  Column(
    modifier = Modifier
      .padding(top = 12.dp)
      .padding(horizontal = 15.dp)
      .fillMaxWidth()
      .height(180.dp)
      .clip(RoundedCornerShape(8.dp))
      .background(MaterialTheme.colorScheme.background)
      .padding(8.dp)
  ) {
    BasicTextField(
      value = text.value,
      onValueChange = {
        if (it.length <= 200) {
          // Reached only when the new value has at most 200 characters. A longer edit is dropped
          // whole, not trimmed, so pasting 250 characters into an empty field leaves it empty.
          text.value = it
          onTextChange(it)
        }
      },
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth(),
      textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp),
      cursorBrush = SolidColor(MaterialTheme.colorScheme.onBackground),// 自定义光标
      decorationBox = { innerTextField ->
        Box(modifier = Modifier.fillMaxSize()) {
          // 自定义占位符
          if (text.value.isEmpty()) {
            Text(
              text = "请输入反馈内容~",
              style = TextStyle(color = Color(0xFF999999), fontSize = 12.sp),
            )
          }
          // 输入框内容
          innerTextField()
        }
      }
    )
    // Shows the accepted length, for example "37/200", and never goes past 200/200 because longer
    // edits are rejected.
    Text(
      "${text.value.length}/200",
      modifier = Modifier.padding(top = 6.dp),
      color = Color(0xFF999999),
      fontSize = 11.sp
    )
  }
}

/**
 * Lays out three items in a single Box: a back arrow at the start, the centred title and the
 * submit button at the end.
 */
@Composable
private fun Header(navController: NavHostController, onSubmit: () -> Unit) {
  Box(
    modifier = Modifier
      .fillMaxWidth()
      .background(MaterialTheme.colorScheme.background)
      .padding(15.dp),
    contentAlignment = Alignment.CenterStart
  ) {
    Icon(
      painter = painterResource(R.drawable.ic_arrow_left),
      contentDescription = "返回",
      modifier = Modifier
        .size(15.dp)
        .clickable {
          // Pops straight away, so any text typed so far is discarded without a prompt.
          navController.popBackStack()
        },
      tint = MaterialTheme.colorScheme.onBackground
    )
    Text(
      text = "问题反馈",
      modifier = Modifier.align(Alignment.Center),
      fontWeight = FontWeight.Bold,
      fontSize = 15.sp
    )
    // The submit button has a fixed 50dp width, and it does nothing itself beyond calling
    // onSubmit, which holds all the validation.
    Box(
      modifier = Modifier
        .align(Alignment.CenterEnd)
        .width(50.dp)
        .padding(vertical = 2.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(colorResource(R.color.first_color))
        .clickable {
          onSubmit()
        }
    ) {
      Text(
        "提交",
        modifier = Modifier.align(Alignment.Center),
        color = Color.White,
        fontSize = 11.sp
      )
    }
  }
}
