# Reads the text of one PNG with Windows' own text recognition for Ocr.kt. Prints, tab-separated:
#   A<TAB>tags    the recognizer languages installed, comma-separated
#   E<TAB>tag     the language used
#   L<TAB>text    a line, followed by its words:
#   W<TAB>left<TAB>top<TAB>width<TAB>height<TAB>text   in pixels of the picture
#   X<TAB>detail  a problem; "no recognizer" when no language is installed
param([Parameter(Position = 0)][string]$Picture, [Parameter(Position = 1)][string]$Preferred = "")
$ErrorActionPreference = "Stop"
[Console]::OutputEncoding = [System.Text.Encoding]::UTF8
function Say([string[]]$Fields) { [Console]::Out.WriteLine(($Fields -join "`t")) }

try {
    Add-Type -AssemblyName System.Runtime.WindowsRuntime
    $null = [Windows.Storage.StorageFile, Windows.Storage, ContentType = WindowsRuntime]
    $null = [Windows.Media.Ocr.OcrEngine, Windows.Foundation, ContentType = WindowsRuntime]
    $null = [Windows.Graphics.Imaging.BitmapDecoder, Windows.Graphics, ContentType = WindowsRuntime]
    $asTask = ([System.WindowsRuntimeSystemExtensions].GetMethods() | Where-Object {
        $_.Name -eq 'AsTask' -and $_.GetParameters().Count -eq 1 -and $_.GetParameters()[0].ParameterType.Name -eq 'IAsyncOperation`1'
    })[0]
    function Await($Operation, [Type]$Result) {
        $task = $asTask.MakeGenericMethod($Result).Invoke($null, @($Operation))
        $task.Wait(-1) | Out-Null
        $task.Result
    }

    $languages = [Windows.Media.Ocr.OcrEngine]::AvailableRecognizerLanguages
    Say @("A", (($languages | ForEach-Object { $_.LanguageTag }) -join ","))
    if ($languages.Count -eq 0) { Say @("X", "no recognizer"); exit 0 }

    $engine = $null
    if ($Preferred) {
        $match = $languages | Where-Object { $_.LanguageTag -like "$Preferred*" } | Select-Object -First 1
        if ($match) { $engine = [Windows.Media.Ocr.OcrEngine]::TryCreateFromLanguage($match) }
    }
    if (-not $engine) { $engine = [Windows.Media.Ocr.OcrEngine]::TryCreateFromUserProfileLanguages() }
    if (-not $engine) { $engine = [Windows.Media.Ocr.OcrEngine]::TryCreateFromLanguage($languages[0]) }
    if (-not $engine) { Say @("X", "no recognizer"); exit 0 }
    Say @("E", $engine.RecognizerLanguage.LanguageTag)

    $file = Await ([Windows.Storage.StorageFile]::GetFileFromPathAsync((Resolve-Path $Picture).Path)) ([Windows.Storage.StorageFile])
    $stream = Await ($file.OpenAsync([Windows.Storage.FileAccessMode]::Read)) ([Windows.Storage.Streams.IRandomAccessStream])
    $decoder = Await ([Windows.Graphics.Imaging.BitmapDecoder]::CreateAsync($stream)) ([Windows.Graphics.Imaging.BitmapDecoder])
    $bitmap = Await ($decoder.GetSoftwareBitmapAsync()) ([Windows.Graphics.Imaging.SoftwareBitmap])
    $result = Await ($engine.RecognizeAsync($bitmap)) ([Windows.Media.Ocr.OcrResult])
    foreach ($line in $result.Lines) {
        Say @("L", $line.Text)
        foreach ($word in $line.Words) {
            $r = $word.BoundingRect
            Say @("W", "$($r.X)", "$($r.Y)", "$($r.Width)", "$($r.Height)", $word.Text)
        }
    }
    $stream.Dispose()
} catch {
    Say @("X", $_.Exception.Message)
}
