/*
 * The service a Home section needs connected, or NONE; requirementHint builds its connect hint
 * from this.
 */
package app.renlevo.desktop.scenes

enum class SectionSource { NONE, LAST_FM, LISTEN_BRAINZ }
