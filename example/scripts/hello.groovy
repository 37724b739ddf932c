// Greets name and fires the event "greeted" with it as the command.
import java.util.Locale

"Hello, " + name.toUpperCase(Locale.ROOT) + "! " + zaltenia.greeted.call(name)
