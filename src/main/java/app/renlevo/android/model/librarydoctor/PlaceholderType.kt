/*
 * Lists the kinds of placeholder cover that PlaceholderClassifier can report.
 */
package app.renlevo.android.model.librarydoctor

enum class PlaceholderType {
    LAST_FM_STAR,
    DEEZER_SILHOUETTE,
}
