/*
 * Defines the contract for reading and writing TrialMarks; PreferencesTrialStore implements it.
 */
package app.renlevo.desktop.licensing

interface TrialMarkStore {
  fun read(): TrialMarks

  fun write(marks: TrialMarks)
}
