package com.garronex.dispatch

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garronex.dispatch.data.Api
import com.garronex.dispatch.map.Basemap

// The app's SharedPreferences; the basemap is saved by its enum name and read with Basemap.from.
internal const val PREFS = "dispatch"
internal const val KEY_BASEMAP = "basemap"

internal fun savedBasemap(context: Context): Basemap =
    Basemap.from(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASEMAP, null))

/** Settings: the map's basemap and the donate link. */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    var basemap by remember { mutableStateOf(savedBasemap(context)) }
    Column(modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 4.dp)) {
        TextButton(onClick = onBack) { Text("← Back", color = Gold) }
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text("Settings", color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text("MAP STYLE", color = Muted, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
            Basemap.entries.forEach { b ->
                Text(
                    (if (b == basemap) "● " else "○ ") + b.label,
                    color = if (b == basemap) Ember else TextMain, fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth().clickable {
                        basemap = b
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_BASEMAP, b.name).apply()
                    }.padding(vertical = 10.dp),
                )
            }
            Text(
                "♥ Support the scanner", color = Gold, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth().clickable {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Api.DONATE_URL)))
                }.padding(top = 24.dp, bottom = 10.dp),
            )
        }
    }
}
