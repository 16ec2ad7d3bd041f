package fr.selretro.HomeDesign3D

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the launcher activity brings the splash on screen and SM Flows gets the shipped
 * remote-config document. Also the README's start command, which adds -Drobolectric.logging=stdout
 * to show the app's log; the screen on top is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun launcherShowsTheSplashAndFlowsGetTheShippedConfig() {
        AppRun.launch()
        // Waits up to 30 s of real time for remote config and monetization to report Done.
        assertTrue(AppRun.runFor(30_000) { AppRun.flowsDone() })
        AppRun.runFor(1_000)
        assertTrue(AppRun.top is SmFlowsSplashActivity)
        // NATIVE graphics mode lets the view draw real pixels into the PNG.
        println("start screen: " + AppRun.screenshot(File("target/start-screen.png")).absolutePath)
    }
}
