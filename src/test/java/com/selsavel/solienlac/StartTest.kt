/*
 * Checks the first screen of MainActivity: the Danh bạ tab is selected, and the own card labelled
 * "Tôi" appears within ten seconds. The wait allows for the card showing up only after the first
 * composition.
 */
package com.selsavel.solienlac

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = -2)
    val freshDatabase = FreshDatabase

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnContactsTabWithOwnCard() {
        rule.onNode(hasText("Danh bạ") and isSelected()).assertExists()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Tôi").fetchSemanticsNodes().isNotEmpty() }
    }
}
