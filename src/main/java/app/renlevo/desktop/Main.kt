package app.renlevo.desktop

import app.renlevo.android.model.DeepLinkAction
import app.renlevo.desktop.cast.SpeakerScanner
import app.renlevo.desktop.system.CurrentTrackCommand
import app.renlevo.desktop.tui.CommandHandler
import app.renlevo.desktop.tui.TuiMain
import kotlin.system.exitProcess

/** The program's start: the command line decides between the window, the terminal client and a command. */
fun main(args: Array<String>) {
    exitProcess(runMain(args))
}

/** Carries out what [TuiMain.parseArgs] makes of [args]; returns the exit code. */
internal fun runMain(args: Array<String>): Int = run(TuiMain.parseArgs(args))

private fun run(action: TuiMain.Action, pending: DeepLinkAction? = null): Int = when (action) {
    is TuiMain.Action.Message -> {
        // Help, version and the skill file go to standard output; a refusal goes to standard error.
        if (action.exitCode == 0) println(action.text) else System.err.println(action.text)
        action.exitCode
    }
    is TuiMain.Action.Terminal -> TuiMain.run(action, pending)
    is TuiMain.Action.Window -> runWindow(plain = action.plain, pending = pending) { command ->
        // Another RenleVo holds this account without answering on the bus: the command is refused.
        val reply = CommandHandler.unavailableResponse(command)
        println(reply.toJson())
        reply.code.exitCode
    }
    is TuiMain.Action.CastScan -> {
        SpeakerScanner.printSpeakers()
        0
    }
    is TuiMain.Action.CurrentTrack -> CurrentTrackCommand.run()
    is TuiMain.Action.Remote -> runRemote(action)
}

/**
 * A command goes to the RenleVo already running on this desktop (D-Bus session bus) and its
 * reply is printed. With none answering, a command that needs no running instance is handled
 * here; any other starts RenleVo ([TuiMain.Action.Remote.then]) with the command applied.
 */
private fun runRemote(action: TuiMain.Action.Remote): Int {
    CommandHandler.sendCommand(action.command)?.let { return it }
    CommandHandler.runCommand(action.command)?.let { return it }
    if (action.announceNoDisplay) {
        System.err.println("RenleVo: no display found, starting the terminal client. --help for options.")
    }
    return run(action.then, pending = action.command)
}
