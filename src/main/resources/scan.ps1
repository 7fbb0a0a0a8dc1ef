# Drives a scanner through Windows Image Acquisition for Scanner.kt, one tab-separated line a fact:
#   list                      S<TAB>id<TAB>name per device, or X<TAB>code<TAB>detail
#   scan -Id -Folder -Dpi -Source -Area
#                             D<TAB>dpi in effect, P<TAB>n<TAB>file per page written into the folder,
#                             W<TAB>property<TAB>value when the scanner refuses one, N at the end,
#                             or X<TAB>code<TAB>detail; stops when the file "stop" appears.
param(
    [Parameter(Position = 0)][string]$Command = "list",
    [string]$Id = "",
    [string]$Folder = "",
    [int]$Dpi = 300,
    [string]$Source = "auto",
    [string]$Area = "a4"
)
$ErrorActionPreference = "Stop"
[Console]::OutputEncoding = [System.Text.Encoding]::UTF8

function Say([string[]]$Fields) { [Console]::Out.WriteLine(($Fields -join "`t")); [Console]::Out.Flush() }
function Code($Failure) {
    $h = $Failure.Exception.HResult
    if ($Failure.Exception.InnerException) { $h = $Failure.Exception.InnerException.HResult }
    return ('0x{0:x8}' -f $h)
}
function SetProperty($Item, [int]$PropertyId, $Value) {
    foreach ($p in $Item.Properties) {
        if ($p.PropertyID -eq $PropertyId) {
            try { $p.Value = $Value } catch { Say @("W", "$PropertyId", "$Value") }
            return
        }
    }
}

try {
    $manager = New-Object -ComObject WIA.DeviceManager
} catch {
    Say @("X", (Code $_), $_.Exception.Message); exit 1
}

if ($Command -eq "list") {
    foreach ($info in $manager.DeviceInfos) {
        if ($info.Type -ne 1) { continue }   # 1: scanner
        $name = ($info.Properties | Where-Object { $_.Name -eq "Name" }).Value
        Say @("S", $info.DeviceID, "$name")
    }
    Say @("N")
    exit 0
}

if ($Command -ne "scan") { Say @("X", "usage", $Command); exit 2 }

$info = $manager.DeviceInfos | Where-Object { $_.DeviceID -eq $Id } | Select-Object -First 1
if (-not $info) { Say @("X", "noscanner"); exit 0 }
try { $device = $info.Connect() } catch { Say @("X", (Code $_), $_.Exception.Message); exit 0 }

# Document handling: 3088 select (1 feeder, 2 flatbed), 3087 status, 3096 pages to scan.
$feeder = $Source -eq "feeder" -or ($Source -eq "auto" -and $device.Items.Count -gt 0 -and
    (($device.Properties | Where-Object { $_.PropertyID -eq 3087 }).Value -band 1))
if ($Source -eq "feeder") {
    try { SetProperty $device 3088 1 } catch { Say @("X", "nofeeder"); exit 0 }
} elseif ($Source -eq "flatbed") {
    SetProperty $device 3088 2
}
if ($feeder) { SetProperty $device 3096 0 }

$item = $device.Items.Item(1)
# 6147/6148 resolution, 6151/6152 extent in pixels, 6146 colour intent.
SetProperty $item 6147 $Dpi
SetProperty $item 6148 $Dpi
$used = ($item.Properties | Where-Object { $_.PropertyID -eq 6147 }).Value
if (-not $used) { $used = $Dpi }
Say @("D", "$used")
if ($Area -eq "a4") {
    SetProperty $item 6151 ([int](8.27 * $used))
    SetProperty $item 6152 ([int](11.69 * $used))
}
SetProperty $item 6146 1

$count = 0
$png = "{B96B3CAF-0728-11D3-9D7B-0000F81EF32E}"
while ($true) {
    if (Test-Path (Join-Path $Folder "stop")) { break }
    try {
        $image = $item.Transfer($png)
    } catch {
        $code = Code $_
        # An empty feeder after at least one page is the end of the stack.
        if ($count -gt 0 -and $code -eq "0x80210003") { break }
        Say @("X", $code, $_.Exception.Message); exit 0
    }
    $count++
    $name = "page-$count-" + [guid]::NewGuid().ToString() + ".png"
    $image.SaveFile((Join-Path $Folder $name))
    Say @("P", "$count", $name)
    if (-not $feeder) { break }
}
Say @("N")
exit 0
