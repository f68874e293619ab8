/*
 * Runs account creation from the access screen, which the code "Nope" opens on an unregistered
 * device, using invites minted by RootRegistrar. A fresh invite must lead to the code-name screen
 * and leave an account, a secret key and a consumed mark. Used, expired, forged and garbage
 * invites must each show their own reason, translated from a Russian source string through
 * strings.ui. Each refusal must leave no account and no consumed mark.
 */
package app.dratania

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.dratania.AppHarness.hasNode
import app.dratania.stubs.RootRegistrar
import app.dratania.ui.appStrings
import java.time.Duration
import java.time.Instant
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account creation from a one-time Root invite, checked by the registrar over Tor. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val strings = appStrings("en")
    /**
     * Because it is a getter, each use fetches the bridge again and sees the state after the
     * latest registration attempt.
     */
    private val bridge get() = bestAvailableSecureCoreBridge(AppHarness.context)

    /**
     * English is written before launch so that every label matches appStrings("en").
     */
    @Before fun host() {
        AppHarness.installHost()
        SettingsStore(AppHarness.context).writeLanguageCode("en")
    }

    private fun submit(invite: String) {
        // Expects a single editable field on the access screen and scrolls it into view before
        // replacing its text.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(invite)
        AppHarness.click(rule, strings.createAccount)
    }

    @Test
    fun freshInviteCreatesTheAccountOverTor() {
        val invite = RootRegistrar.mintInvite()
        AppHarness.launch().use {
            AppHarness.unlock(rule, "Nope")
            assertTrue(rule.hasNode(strings.accessTitle))
            submit(invite)
            // The 60-second timeout leaves room for the registration round trip over Tor.
            AppHarness.waitForText(rule, strings.codeNameTitle, timeoutMs = 60_000)
            // The request went through the Tor stand-in, which published the device's onion.
            assertNotNull(TestPeer.appOnion())
            val account = bridge.currentAccount()!!
            // The registration request stored with the account must carry exactly the invite that
            // was submitted.
            assertEquals(invite, JSONObject(account.registrationRequestJson).getString("invite"))
            assertNotNull(bridge.currentSecretKeyB64())
            assertTrue(InviteUsageStore(AppHarness.context).isConsumed(invite))
        }
    }

    @Test
    fun usedExpiredForgedAndGarbageInvitesAreRefusedWithTheirReason() {
        // Another device has already registered with this invite.
        val used = RootRegistrar.mintInvite()
        // Registers this invite's request with the registrar directly, so the app's later attempt
        // finds it already used.
        RootRegistrar.register(JSONObject(NativeSecureCore.createRegistrationPackage(used, "")!!).getString("registrationRequestJson"))
        // Issued two days ago and valid for one hour, so it expired about 47 hours before the test
        // runs.
        val expired = RootRegistrar.mintInvite(issuedAt = Instant.now().minus(Duration.ofDays(2)), validFor = Duration.ofHours(1))
        // A real invite with its expiry pushed out: the Root signature no longer matches.
        val fields = JSONObject(String(Base64.getUrlDecoder().decode(RootRegistrar.mintInvite())))
            .put("expires_at", "2099-01-01T00:00:00Z")
        val forged = Base64.getUrlEncoder().withoutPadding().encodeToString(fields.toString().toByteArray())
        AppHarness.launch().use {
            AppHarness.unlock(rule, "Nope")
            for ((invite, reason) in listOf(
                used to "Этот Root-инвайт уже использован на другом устройстве. Нужен новый одноразовый инвайт.",
                expired to "Срок действия Root-инвайта истек. Нужен новый одноразовый инвайт.",
                forged to "Подпись Root-инвайта не совпала с Root-ключом APK. Пересоберите APK с текущим root_public.key или создайте инвайт от этого Root.",
                "not-an-invite" to "Root-инвайт недействительный, просрочен или поврежден.",
            )) {
                submit(invite)
                // Each case waits for the English rendering of its Russian reason. A failing case
                // therefore times out, naming the wrong screen text.
                AppHarness.waitForText(rule, strings.ui(reason), timeoutMs = 60_000)
                assertNull(bridge.currentAccount())
                // A refused invite must not be marked consumed.
                assertFalse(InviteUsageStore(AppHarness.context).isConsumed(invite))
            }
            // After all four refusals the app is still on the access screen.
            assertTrue(rule.hasNode(strings.accessTitle))
        }
    }
}
