package app.renlevo.desktop.scenes
